package com.oblaren.gbime.alph;

/**
 * Joins the hardware symbol panel to the input method: a chosen symbol is typed into the editor,
 * and leaving the panel goes back to the keyboard that was in use before it.
 */
public class HardSymbolCallback implements SymbolCallback {
	private final GBIme ime;

	public HardSymbolCallback(GBIme ime) {
		this.ime = ime;
	}

	@Override
	public void onSymbolSelected(CandidateInfo info) {
		if (info == null) {
			return;
		}
		String text = info.getText();
		if (text != null && text.length() > 0) {
			ime.onText(text);
		}
	}

	@Override
	public void onExit() {
		ime.switchKeyboard();
	}
}
