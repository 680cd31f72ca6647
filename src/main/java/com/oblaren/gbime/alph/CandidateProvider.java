package com.oblaren.gbime.alph;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of candidates read through a cursor. init() reloads the list and puts the cursor before
 * the first item; the cursor then holds the index of the item returned last, so next gives the
 * item after it and prev the item before it.
 */
public abstract class CandidateProvider {
	protected final List<CandidateInfo> items = new ArrayList<CandidateInfo>();
	private int current = -1;

	/** Fills the list afresh. */
	protected abstract void load(List<CandidateInfo> out);

	public void init() {
		items.clear();
		load(items);
		current = -1;
	}

	public boolean hasNextCandidateInfo() {
		return current + 1 < items.size();
	}

	public CandidateInfo getNextCandidateInfo() {
		if (!hasNextCandidateInfo()) {
			return null;
		}
		return items.get(++current);
	}

	public boolean hasPrevCandidateInfo() {
		return current > 0 && current <= items.size();
	}

	public CandidateInfo getPrevCandidateInfo() {
		if (!hasPrevCandidateInfo()) {
			return null;
		}
		return items.get(--current);
	}

	public int getCurrCandidateIndex() {
		return current;
	}

	/** Moves the cursor; -1 puts it before the first item. */
	public void setCurrCandidateIndex(int index) {
		current = Math.max(-1, Math.min(index, items.size()));
	}

	/** Wraps texts into candidates that carry their index in the list. */
	protected static void addTexts(List<CandidateInfo> out, List<?> texts) {
		if (texts == null) {
			return;
		}
		for (int i = 0; i < texts.size(); i++) {
			Object t = texts.get(i);
			CandidateInfo info = new CandidateInfo();
			info.setInfo(i, 0, 0, 0, t == null ? "" : t.toString());
			out.add(info);
		}
	}
}
