package com.oblaren.gbime.alph;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed list of candidates handed over by the strip, for the expanded grid. The list is copied,
 * because the strip clears its own list on its next reset.
 */
public class AssociationCandidateProvider extends CandidateProvider {
	private final List<CandidateInfo> candidates = new ArrayList<CandidateInfo>();

	public void setCandidates(List candidates) {
		this.candidates.clear();
		if (candidates != null) {
			for (Object o : candidates) {
				this.candidates.add((CandidateInfo) o);
			}
		}
	}

	@Override
	protected void load(List<CandidateInfo> out) {
		out.addAll(candidates);
	}
}
