/*
 * Handles a pick in a keyboard type dialog: it closes the dialog, then either opens the
 * handwriting view or saves the item as the keyboard type and rebuilds the input method.
 */
package com.oblaren.gbime.alph;

import android.content.DialogInterface;

import com.oblaren.gbime.alph.fa.settings.Settings;

import java.util.List;

class InputTypeClickListener implements DialogInterface.OnClickListener {
	final GBIme ime;
	final List items;

	InputTypeClickListener(GBIme ime, List items) {
		this.ime = ime;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// items must hold Strings; which is the index of the tapped row.
		if (((String) items.get(which)).equals("Hand writting")) {
			KeyboardSwitcher.showHandWriteView();
		}
		else {
			Settings.setKeyboardType((String) items.get(which));
			KeyboardSwitcher.refreshPrediction();
		}
	}
}
