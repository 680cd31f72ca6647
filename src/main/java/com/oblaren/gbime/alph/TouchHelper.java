package com.oblaren.gbime.alph;

import android.view.View;

/**
 * A delayed press on a candidate: schedule() remembers the touched index and, after the delay,
 * tells the view (when it is a {@link Target}) that the candidate is pressed, so it can show the
 * balloon over it. cancel() drops a press that has not fired yet.
 */
public final class TouchHelper implements Runnable {
	/** A view that shows something over a pressed candidate. */
	public interface Target {
		void onCandidatePressed(int index);
	}

	private final View view;
	private int index = -1;

	public TouchHelper(View view) {
		this.view = view;
	}

	public void schedule(long delayMillis, int index) {
		this.index = index;
		view.removeCallbacks(this);
		view.postDelayed(this, delayMillis);
	}

	public void cancel() {
		view.removeCallbacks(this);
		index = -1;
	}

	/** The index of the candidate under the finger, -1 when none. */
	public int getTouchedIndex() {
		return index;
	}

	@Override
	public void run() {
		if (index >= 0 && view instanceof Target) {
			((Target) view).onCandidatePressed(index);
		}
	}
}
