package com.oblaren.gbime.alph;

import android.content.DialogInterface;

/** The language dialog's "more languages" button: opens the language settings. */
class LanguageConfirmListener implements DialogInterface.OnClickListener {
	final GBIme ime;

	LanguageConfirmListener(GBIme ime) {
		this.ime = ime;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ime.openLanguageSettings();
	}
}
