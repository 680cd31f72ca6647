/*
 * Opens the language dialog when a touch on the view is released. It returns true for every event,
 * so the view's own touch handling never runs.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.view.MotionEvent;
import android.view.View;

class QuickSettingsTouchListener implements View.OnTouchListener {
	final QuickSettings settings;

	QuickSettingsTouchListener(QuickSettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			settings.ime.showLanguageDialog();
		}

		return true;
	}
}
