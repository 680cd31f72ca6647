/*
 * setCandidates replaces the stored texts with the string form of each element, and a null list
 * simply clears them; load passes the current texts to addTexts.
 */
package com.oblaren.gbime.alph;

import java.util.ArrayList;
import java.util.List;

/**
 * The alternatives of a multi-tap key, as texts.
 */
public class PhraseCandidateProvider extends CandidateProvider {
	private final List<String> texts = new ArrayList<String>();

	public void setCandidates(List candidates) {
		texts.clear();
		if (candidates != null) {
			for (Object o : candidates) {
				// String.valueOf turns a null element into the text "null".
				texts.add(String.valueOf(o));
			}
		}
	}

	@Override
	protected void load(List<CandidateInfo> out) {
		addTexts(out, texts);
	}
}
