package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.oblaren.gbime.engine.InputEngine;

/**
 * Candidate bar for a physical keyboard: the composing text is shown in the bar itself, before the
 * candidate strip, instead of in a popup.
 */
public final class HardCandidateContainer extends CandidateContainer {
	private CandidateView candidatesView;
	private TextView composingText;

	public HardCandidateContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CandidateView getCandidatesView() {
		return candidatesView;
	}

	@Override
	public void hideExtendCandidate() {
		// No expand control on this bar.
	}

	@Override
	public void init(CandidateActionListener listener, BalloonHint balloon) {
		composingText = (TextView) findViewById(R.id.composing_text);
		candidatesView = (CandidateView) findViewById(R.id.raw_candidates);
		candidatesView.setOnCandInfoActionListener(listener);
		candidatesView.setBalloonHint(balloon);
		candidatesView.setCandidateProvider(new DefaultCandidateProvider());
		candidatesView.setContainer(this);
		candidatesView.setScroller((HorizontalScrollView) findViewById(R.id.candidates_scroller));
	}

	/** Shows the engine's composing text in the bar. */
	public void showComposing() {
		composingText.setText(InputEngine.getComposingText());
	}

	@Override
	public void reset() {
		candidatesView.reset();
		composingText.setText("");
	}
}
