package com.oblaren.gbime.alph;

import android.content.DialogInterface;

import com.oblaren.gbime.alph.fa.settings.Settings;

/**
 * An item of GBIme's settings dialog (array PopupSetting): the soft 26-key keyboard, the soft phone
 * pad, the keyboard dialog, hiding the keyboard, the settings screen or sharing the text. Items are
 * told apart by their text.
 */
class SettingItemClickListener implements DialogInterface.OnClickListener {
	final GBIme ime;
	final String[] items;

	SettingItemClickListener(GBIme ime, String[] items) {
		this.ime = ime;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) dialog.dismiss();
		String item = items[which];
		if (item.equals(ime.getString(R.string.item_full_keyboard))) {
			showSoftKeyboard("");
		} else if (item.equals(ime.getString(R.string.item_phone_keyboard))) {
			showSoftKeyboard("T9");
		} else if (item.equals(ime.getString(R.string.item_full_phone_keyboard))) {
			ime.showKeyboardDialog();
		} else if (item.equals(ime.getString(R.string.item_hidden_keyboard))) {
			ime.hideInputWindow();
		} else if (item.equals(ime.getString(R.string.item_setting))) {
			ime.openSettings();
		} else if (item.equals(ime.getString(R.string.item_share))) {
			ime.shareText();
		}
	}

	/** Stores the keyboard type ("" the first 26-key layout, "T9" the phone pad) and shows it on screen. */
	private void showSoftKeyboard(String type) {
		Settings.setKeyboardType(type);
		Settings.writeBack();
		if (ime.isHardKeyboardMode()) ime.toggleSoftMode();
		else KeyboardSwitcher.refreshPrediction();
	}
}
