package com.oblaren.gbime.alph.fa.guider;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class FirstRowClickListener implements View.OnClickListener {
	final GuiderSettingsActivity activity;

	FirstRowClickListener(final GuiderSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Opens the system's input-method settings, where the user enables the keyboard.
		activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
	}
}
