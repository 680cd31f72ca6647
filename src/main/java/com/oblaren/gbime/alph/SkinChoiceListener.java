package com.oblaren.gbime.alph;

import android.content.DialogInterface;

import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.skin.SkinManager;

/**
 * Handles a choice in the skin list dialog.
 */
class SkinChoiceListener implements DialogInterface.OnClickListener {

	/** Skin types shown in the dialog. */
	final CharSequence[] skinTypes;

	final GBIme ime;

	SkinChoiceListener(GBIme ime, CharSequence[] skinTypes) {
		this.ime = ime;
		this.skinTypes = skinTypes;
	}

	/**
	 * Always dismisses first. Choosing the current skin, compared ignoring case, does nothing.
	 * which indexes skinTypes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (Settings.getSkinType().equalsIgnoreCase(skinTypes[which].toString())) {
			return;
		}
		// Saved first, since the update reloads the skin that Settings names.
		Settings.setSkinType(skinTypes[which].toString());
		Settings.writeBack();
		SkinManager.sendUpdate();
	}
}
