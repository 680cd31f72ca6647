package com.oblaren.gbime.alph;

/** The cancel button of GBIme's keyboard dialog: closes it like the language dialog's cancel. */
class KeyboardCancelListener extends LanguageCancelListener {

	KeyboardCancelListener(GBIme ime) {
		super(ime);
	}
}
