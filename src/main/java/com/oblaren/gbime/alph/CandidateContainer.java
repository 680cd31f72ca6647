package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The candidate bar above the keyboard: a candidate strip and its controls.
 */
public abstract class CandidateContainer extends RelativeLayout {
	public CandidateContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract CandidateView getCandidatesView();

	/** Shows the bar's expand control as closed again. */
	public abstract void hideExtendCandidate();

	/** Looks up the child views and wires the strip to the listener and the balloon. */
	public abstract void init(CandidateActionListener listener, BalloonHint balloon);

	/** Empties the strip. */
	public abstract void reset();
}
