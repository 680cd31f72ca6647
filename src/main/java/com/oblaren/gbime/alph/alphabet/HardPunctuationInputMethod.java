package com.oblaren.gbime.alph.alphabet;

import com.oblaren.gbime.alph.KeyResult;

/**
 * The symbol input method of the hardware keys: while it is current in hard mode GBIme shows the
 * hardware symbol panel (HardSymbolInputView) in place of the keyboard and hands it the keys.
 * It shares the language's symbol keyboard and language with the soft symbol input method.
 */
public class HardPunctuationInputMethod extends SymbolLayout {

	public HardPunctuationInputMethod(SymbolLayout symbolLayout) {
		if (symbolLayout != null) {
			// Shared, not re-linked: the keyboard stays the soft symbol input method's.
			baseInfo = symbolLayout.getLangInfo();
			keyboard = symbolLayout.getKeyBoard();
			keyboardShift = symbolLayout.getKeyBoardShift();
		}
	}

	/**
	 * The panel leaves by its own lock and exit, so the back key that GBIme sends after a symbol
	 * typed on the unlocked soft symbol keyboard (65508) ends here.
	 */
	@Override
	public KeyResult beginOnKey(int code, boolean hard, boolean multitap) {
		return code == 65508 ? new KeyResult(false, false) : super.beginOnKey(code, hard, multitap);
	}
}
