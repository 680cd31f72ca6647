package com.oblaren.gbime.alph;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * The EditorInfo of the field being edited, as GBIme hands it over in onStartInput (null once the
 * input has finished). KeyboardSwitcher picks the keyboard from its class and variation.
 */
public final class EditorInfoTracker {
	private static EditorInfo info;

	private EditorInfoTracker() {
	}

	public static void setInfo(EditorInfo editorInfo) {
		info = editorInfo;
	}

	private static int inputType() {
		return info == null ? 0 : info.inputType;
	}

	/** The input type class: 0 none, 1 text, 2 number, 3 phone, 4 date/time. */
	public static int getApplicationType() {
		return inputType() & InputType.TYPE_MASK_CLASS;
	}

	/** The variation bits, e.g. 16 URI, 32 email address, 128 password. */
	public static int getInputType() {
		return inputType() & InputType.TYPE_MASK_VARIATION;
	}
}
