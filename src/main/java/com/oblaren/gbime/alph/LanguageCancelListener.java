package com.oblaren.gbime.alph;

import android.content.DialogInterface;

/** The cancel button of GBIme's dialogs: closes the dialog and changes nothing. */
class LanguageCancelListener implements DialogInterface.OnClickListener {
	final GBIme ime;

	LanguageCancelListener(GBIme ime) {
		this.ime = ime;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
