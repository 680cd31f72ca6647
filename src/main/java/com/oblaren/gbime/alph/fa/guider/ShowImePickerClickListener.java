/*
 * Click handler that opens the system input method picker through the settings activity's
 * InputMethodManager, so the user can switch keyboards.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.view.View;

class ShowImePickerClickListener implements View.OnClickListener {
	final GuiderSettingsActivity activity;

	ShowImePickerClickListener(final GuiderSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.inputMethodManager.showInputMethodPicker();
	}
}
