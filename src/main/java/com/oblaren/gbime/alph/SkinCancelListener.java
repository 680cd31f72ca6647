package com.oblaren.gbime.alph;

/** The cancel button of GBIme's skin dialog: closes it like the language dialog's cancel. */
class SkinCancelListener extends LanguageCancelListener {

	SkinCancelListener(GBIme ime) {
		super(ime);
	}
}
