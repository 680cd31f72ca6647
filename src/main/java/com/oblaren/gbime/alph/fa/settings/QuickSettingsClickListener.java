/*
 * Routes taps on the quick-settings function buttons to the matching input-method action, chosen
 * by view id; taps on ids not listed do nothing.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.view.View;

import com.oblaren.gbime.alph.R;

class QuickSettingsClickListener implements View.OnClickListener {
	final QuickSettings settings;

	QuickSettingsClickListener(QuickSettings settings) {
		this.settings = settings;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.qs_content_functions_language:
			settings.ime.showLanguageDialog();
			break;
		case R.id.qs_content_functions_skin:
			settings.ime.showSkinDialog();
			break;
		case R.id.qs_content_functions_keyboard:
			settings.ime.showKeyboardDialog();
			break;
		case R.id.qs_content_functions_share:
			settings.ime.shareText();
			break;
		case R.id.qs_content_functions_feedback:
			settings.ime.showFeedback();
			break;
		case R.id.qs_content_functions_edit:
			// Only this action hides the panel before acting; every other action leaves the panel
			// shown.
			settings.hide();
			settings.ime.showEditKeyboard();
			break;
		}
	}
}
