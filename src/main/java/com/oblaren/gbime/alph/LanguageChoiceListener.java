package com.oblaren.gbime.alph;

import android.content.DialogInterface;

import java.util.List;

/**
 * A language picked in GBIme's language dialog: the dialog closes and that language becomes the
 * current one. codes and names are parallel lists of the enabled languages.
 */
class LanguageChoiceListener implements DialogInterface.OnClickListener {
	final GBIme ime;
	final List codes;
	final List names;

	LanguageChoiceListener(GBIme ime, List codes, List names) {
		this.ime = ime;
		this.codes = codes;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		KeyboardSwitcher.switchLanguage((String) codes.get(which));
	}
}
