package com.oblaren.gbime.alph;

import android.view.View;

/**
 * Told when the user chooses a candidate in a strip or grid.
 */
public interface CandidateActionListener {
	/**
	 * @param info the chosen candidate (its text and index)
	 * @param view the view it was chosen in
	 */
	void onChooseCandInfo(CandidateInfo info, View view);
}
