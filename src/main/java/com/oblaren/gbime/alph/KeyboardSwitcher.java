/*
 * Picks and builds the keyboard input method for the current edit field, language and prediction
 * setting, keeping its choices in static state shared by every caller. init must run first: it
 * stores the IME, loads the language list and picks the starting language index, and most later
 * methods use these without checks. getCurrentInputMethod maps the field's input class to a
 * number, phone or letter keyboard. applyMode builds the letter keyboard, either a 26-key layout
 * or the nine-key pad, for the current language and saves that language to settings. Language,
 * prediction and view switches rebuild the input method and give it to the IME through
 * setInputMethod, or hand over to another input method package that holds the language.
 */
package com.oblaren.gbime.alph;

import android.text.InputType;

import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.AlphabetInputMethod;
import com.oblaren.gbime.alph.alphabet.HardPunctuationInputMethod;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.alphabet.SymbolLayout;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.handwrite.HandWriteInputMethod;
import com.oblaren.gbime.alph.dict.LanguagePackChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyboardSwitcher {
	/**
	 * Language code taken from the package name in computeCurrentIndex; "en" for the base package.
	 */
	static public String packageLanguage;
	private static GBIme ime;
	/**
	 * Last input method built; null until one is built and again after loadInputMethod.
	 */
	private static Alphabet currentInputMethod;
	private static AlphabetInfo currentLang;
	/**
	 * AlphabetInfo entries from the config loader; currentIndex and defaultIndex index into it.
	 */
	private static ArrayList languages;
	private static int currentIndex = 0;
	// 6: prediction on, 7: prediction off
	private static int predictionMode = 6;
	/**
	 * Index of packageLanguage in languages, set by computeCurrentIndex.
	 */
	private static int defaultIndex = 0;
	private static String TAG = "IMSwitcher";
	/**
	 * Name of the chosen 26-key layout, or "T9" for the nine-key pad.
	 */
	private static String keyboardType = "";

	/**
	 * ime must be stored before computeCurrentIndex, which reads its package name.
	 */
	public static void init(GBIme ime) {
		KeyboardSwitcher.ime = ime;
		languages = InputMethodConfigLoader.getLanguages();
		currentIndex = computeCurrentIndex();
		currentLang = (AlphabetInfo) languages.get(currentIndex);

		keyboardType = Settings.getKeyboardType();
	}

	public static Alphabet getCurrentInputMethod() {
		switch (EditorInfoTracker.getApplicationType()) {
			case InputType.TYPE_NULL:
				// A field of type TYPE_NULL keeps the existing input method and only builds one
				// when there is none.
				if (currentInputMethod == null) currentInputMethod = createDefaultInputMethod();
				break;
			case InputType.TYPE_CLASS_TEXT: {
				int inputType = EditorInfoTracker.getInputType();
				// Email, password, visible password and URI fields get the default language with
				// prediction off, and their shift state is set to 0.
				if (inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						|| inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
						|| inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						|| inputType == InputType.TYPE_TEXT_VARIATION_URI) {
					currentInputMethod = createDefaultLangInputMethod();
					currentInputMethod.getKeyBoard().setShiftState(0);
				}
				else if (inputType == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE) {
					// createDefaultInputMethod re-reads the stored mode, so mode 7 is applied after it.
					currentInputMethod = createDefaultInputMethod();
					predictionMode = 7;
					currentInputMethod.setMode(predictionMode);
				}
				else currentInputMethod = createDefaultInputMethod();
				break;
			}
			// Number and date/time fields share the number keyboard.
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_DATETIME:
				currentInputMethod = createNumberInputMethod();
				break;
			case InputType.TYPE_CLASS_PHONE:
				currentInputMethod = createPhoneInputMethod();
				break;
			default:
				currentInputMethod = createDefaultInputMethod();
				break;
		}

		return currentInputMethod;
	}

	public static Alphabet getCurrentInputMethodInstance() {
		return currentInputMethod;
	}

	public static String getKeyboardType() {
		return keyboardType;
	}

	/**
	 * Chooses by the stored input method class name: the number, symbol and handwriting names get
	 * those keyboards, while the 26-key and nine-key names, an unknown name or an empty name go to
	 * applyMode with the stored prediction mode. The language index is recomputed on each call.
	 */
	public static Alphabet createDefaultInputMethod() {
		String currInputMethod = Settings.getInputMethod();
		predictionMode = Settings.isPrediction() ? 6 : 7;

		currentIndex = computeCurrentIndex();
		currentLang = (AlphabetInfo) languages.get(currentIndex);

		if (currInputMethod != null && !currInputMethod.equals("")) {
			if (currInputMethod.equals(Alphabet26Layout.class.getName())) {
				return applyMode(predictionMode);
			}
			else if (currInputMethod.equals(NineKeyLayout.class.getName())) {
				return applyMode(predictionMode);
			}
			else if (currInputMethod.equals(NumberAlphabet.class.getName())) {
				return createNumberInputMethod();
			}
			else if (currInputMethod.equals(SymbolLayout.class.getName())) {
				return createSymbolInputMethod();
			}
			else if (currInputMethod.equals(HandWriteInputMethod.class.getName())) {
				return createHandWriteInputMethod();
			}
			else {
				return applyMode(predictionMode);
			}
		}
		else {
			return applyMode(predictionMode);
		}
	}

	public static List getLangInputMethods() {
		return InputMethodConfigLoader.getKeyboards(currentIndex);
	}

	/**
	 * The mode is stored first, so later rebuilds through predictionMode reuse it.
	 */
	public static Alphabet applyMode(int mode) {
		predictionMode = mode;
		Alphabet keyboard = createKeyboardInputMethod();
		keyboard.setMode(mode);
		currentInputMethod = keyboard;
		return currentInputMethod;
	}

	/**
	 * Builds the letter keyboard for currentIndex and records currentLang in settings. myLanguage
	 * is written only when the language differs, ignoring case, from packageLanguage.
	 */
	public static Alphabet createKeyboardInputMethod() {
		Alphabet inputMethod = null;
		// The hard keyboard always gets the nine-key pad, whatever type is saved.
		if (ime.isHardKeyboardMode()) {
			keyboardType = "T9";
		}
		else {
			keyboardType = Settings.getKeyboardType();
		}
		if (!keyboardType.equals("T9")) {
			List keyboards = InputMethodConfigLoader.getKeyboards(currentIndex);
			for (Iterator iterator = keyboards.iterator(); iterator.hasNext();) {
				Alphabet26Layout keyboard = (Alphabet26Layout) iterator.next();
				// A layout matches by exact name, or, when no type is saved, by being a
				// right-to-left layout for a right-to-left language while the R2L setting is on.
				if (keyboard.getKeyBoard().getName().equals(keyboardType) ||
							((keyboard.getLangInfo().isRightToLeft() && keyboard.getKeyBoard()
										.isRightLeft() && Settings.isKeyboardR2LAr() && keyboardType
										.equals("")))) {
					inputMethod = keyboard;
					break;
				}
			}
			if (inputMethod == null) {
				// With no match the first layout is used, so the language's keyboard list must not
				// be empty.
				inputMethod = (AlphabetInputMethod) keyboards.get(0);
			}
		}
		else {
			inputMethod = InputMethodConfigLoader.getNineKeyboard(currentIndex);
		}
		Settings.setCurrLanguage(currentLang.getLanguageCode());
		if (!currentLang.getLanguageCode().equalsIgnoreCase(packageLanguage)) {
			Settings.setMyLanguage(currentLang.getLanguageCode());
		}
		return inputMethod;
	}

	/**
	 * Moves to the default language and turns prediction off (mode 7), overwriting the stored
	 * predictionMode.
	 */
	public static Alphabet createDefaultLangInputMethod() {
		currentIndex = defaultIndex;
		currentLang = (AlphabetInfo) languages.get(currentIndex);
		return applyMode(7);
	}

	public static Alphabet createSymbolInputMethod() {
		// With the hardware keys the symbols come in the hard symbol panel.
		if (ime != null && ime.isHardKeyboardMode()) {
			return new HardPunctuationInputMethod(InputMethodConfigLoader.getSymbolKeyboard(currentIndex));
		}
		return InputMethodConfigLoader.getSymbolKeyboard(currentIndex);
	}

	public static HandWriteInputMethod createHandWriteInputMethod() {
		return InputMethodConfigLoader.getHandwriteInputMethod(currentIndex);
	}

	public static Alphabet createNumberInputMethod() {
		return InputMethodConfigLoader.getNumberKeyboard(currentIndex);
	}

	public static Alphabet createPhoneInputMethod() {
		return InputMethodConfigLoader.getPhoneKeyboard(currentIndex);
	}

	public static AlphabetInfo getCurrentLang() {
		return currentLang;
	}

	/**
	 * currentLang changes first in both branches; currentIndex changes and the keyboard is rebuilt
	 * only when the language has no package or belongs to this one. Otherwise control goes to the
	 * other input method package.
	 */
	private static void switchToLangIndex(int langIndex) {
		currentLang = (AlphabetInfo) languages.get(langIndex);

		String pkg = currentLang.getPackage();
		if (pkg == null || LanguagePackChecker.isCurrentPackage(pkg)) {
			currentIndex = langIndex;
			currentInputMethod = applyMode(predictionMode);

			ime.setInputMethod(currentInputMethod);
		}
		else {
			// the language lives in another input method package
			if (LanguagePackChecker.belongsToMainIme(pkg)) {
				ime.switchInputMethod(Settings.DEFAULT_PACKAGE_NAME + "/" + GBIme.class.getName());
			}
			else {
				// Component name has the form "<package>/com.oblaren.gbime.alph.GBIme".
				ime.switchInputMethod(pkg + "/" + GBIme.class.getName());
			}
		}
		Logger.logWarning(TAG, "setLang...currLang: " + Settings.getCurrLanguage() +
					" myLang: " + Settings.getMyLanguage());
	}

	/**
	 * findLangIndex returns languages.size() when nothing matches, so an unknown locale falls back
	 * to the default language.
	 */
	public static void switchLanguage(String locale) {
		int index = findLangIndex(locale);
		if (index < languages.size()) {
			switchToLangIndex(index);
		}
		else {
			switchToLangIndex(defaultIndex);
		}
	}

	/**
	 * 6 means prediction on and 7 off; the keyboard is rebuilt and the choice saved.
	 */
	public static void setPredictionEnabled(boolean enabled) {
		predictionMode = enabled ? 6 : 7;
		currentInputMethod = applyMode(predictionMode);
		Settings.setPrediction(enabled);
		ime.setInputMethod(currentInputMethod);
	}

	/**
	 * Besides returning the index, this sets packageLanguage and defaultIndex. A disabled stored
	 * language gives way to the package language if that is enabled, else to the first entry of
	 * the languages array; an index past the list ends at defaultIndex.
	 */
	static public int computeCurrentIndex() {
		String pkgName = ime == null ? Settings.DEFAULT_PACKAGE_NAME : ime.getPackageName();
		// The base package means English. Any other package takes its last name segment, e.g.
		// "com.oblaren.gbime.alph.fr" gives "fr".
		if ("com.oblaren.gbime.alph".equalsIgnoreCase(pkgName)) {
			packageLanguage = "en";// default en
		}
		else {
			// The text after the last dot is kept; a name with no dot gives lastIndexOf -1, so the
			// whole name is kept.
			packageLanguage = pkgName.substring(pkgName.lastIndexOf(".") + 1, pkgName.length());
		}
		String currLang = Settings.getCurrLanguage();// last lang
		String locale = null;
		// Without an IME only the stored language is known; with one, the system locale is used
		// only when no language is stored.
		if (ime == null) {
			locale = currLang;
		}
		else {
			locale = Settings.getLocale();
		}
		if (currLang == null || currLang.equals("")) currLang = locale;

		defaultIndex = findLangIndex(packageLanguage);
		int langIndex = findLangIndex(currLang);
		if (!Settings.isLanguageEnabled(currLang)) {
			if (Settings.isLanguageEnabled(packageLanguage)) {
				langIndex = defaultIndex;
			}
			else {
				String defLangCode = Settings.getLanguagesArray()[0];
				langIndex = findLangIndex(defLangCode);
			}
		}
		return langIndex < languages.size() ? langIndex : defaultIndex;
	}

	/**
	 * Tries an exact match, ignoring case, then the part before the first underscore, so "pt_BR"
	 * finds "pt" when only that is listed. Returns languages.size() when nothing matches, and code
	 * must not be null when the exact match fails.
	 */
	public static int findLangIndex(String code) {
		Logger.logInfo(TAG, "iso2Index locale: " + code);
		int index = 0;
		int size = languages.size();
		for (index = 0; index < size; index++) {
			if (((AlphabetInfo) languages.get(index)).getLanguageCode().equalsIgnoreCase(code)) break;
		}
		// language + country fallback to language only
		if (index >= size) {
			int i = code.indexOf('_');
			// i > 0 skips the fallback when there is no underscore or the code starts with one.
			if (i > 0) {
				code = code.substring(0, i);
				for (index = 0; index < size; index++) {
					if (((AlphabetInfo) languages.get(index)).getLanguageCode().equalsIgnoreCase(code)) break;
				}
			}
		}
		return index;
	}

	/**
	 * Reloads the config and recomputes the language, but does not rebuild currentInputMethod.
	 */
	public static void reloadLanguages() {
		Logger.logInfo(TAG, "refreshLangList");
		InputMethodConfigLoader.reinitialize();
		languages = InputMethodConfigLoader.getLanguages();
		currentIndex = computeCurrentIndex();
		currentLang = (AlphabetInfo) languages.get(currentIndex);
	}

	/* 
	 * Cycle from the end of List to the beginning when at the end 
	 */
	public static void nextLanguage() {
		// Wraps around at the end. With no other language enabled it comes back to the current one.
		int start = currentIndex;
		do {
			// With 4 languages, index 3 wraps to 0.
			currentIndex = currentIndex == languages.size() - 1 ? 0 : currentIndex + 1;
		}
		while (currentIndex != start
				&& !Settings.isLanguageEnabled(((AlphabetInfo) languages.get(currentIndex)).getLanguageCode()));
		// Applied even when the loop comes back to the start index, which rebuilds the same
		// language's keyboard.
		switchToLangIndex(currentIndex);
	}

	/**
	 * Mirrors nextLanguage in the other direction: with 4 languages, index 0 goes to 3.
	 */
	public static void previousLanguage() {
		int start = currentIndex;
		do {
			// Wraps around at the start. With no other language enabled it comes back to the
			// current one.
			currentIndex = currentIndex == 0 ? languages.size() - 1 : currentIndex - 1;
		}
		while (currentIndex != start
				&& !Settings.isLanguageEnabled(((AlphabetInfo) languages.get(currentIndex)).getLanguageCode()));
		switchToLangIndex(currentIndex);
	}

	/**
	 * Re-reads the stored prediction flag, unlike togglePrediction, which flips the current mode
	 * and saves it.
	 */
	public static void refreshPrediction() {
		predictionMode = Settings.isPrediction() ? 6 : 7;
		currentInputMethod = applyMode(predictionMode);
		ime.setInputMethod(currentInputMethod);
	}

	public static void togglePrediction() {
		predictionMode =
					(predictionMode == 7) ? 6 : 7;
		currentInputMethod = applyMode(predictionMode);
		Settings.setPrediction((predictionMode == 6));
		ime.setInputMethod(currentInputMethod);
	}

	public static void showSymbolView() {
		currentInputMethod = createSymbolInputMethod();
		ime.setInputMethod(currentInputMethod);
		// Entering the symbol view is recorded as a usage event.
		UsageTracker.recordEvent("enter_symbol_view");
	}

	public static void showDefaultView() {
		// Application type 3 gets the phone keyboard. Every other type gets the number keyboard.
		if (EditorInfoTracker.getApplicationType() == InputType.TYPE_CLASS_PHONE) {
			currentInputMethod = createPhoneInputMethod();
		}
		else {
			currentInputMethod = createNumberInputMethod();
		}

		ime.setInputMethod(currentInputMethod);
	}

	public static void showHandWriteView() {
		currentInputMethod = createHandWriteInputMethod();
		ime.setInputMethod(currentInputMethod);
	}

	/** Rebuilds the input method for the current field, e.g. after the languages were reloaded. */
	public static Alphabet loadInputMethod() {
		// Clearing first makes TYPE_NULL fields build a new input method too, since
		// getCurrentInputMethod builds one for them only when none exists.
		currentInputMethod = null;
		return getCurrentInputMethod();
	}

	/** Back to the language's letter keyboard (26-key or 9-key) in the current prediction mode. */
	public static void switchToAlphabetKeyboard() {
		currentInputMethod = applyMode(predictionMode);
		ime.setInputMethod(currentInputMethod);
	}

	/**
	 * Next keyboard of the language: its 26-key layouts in order, then the 9-key pad when the
	 * phone keyboard is enabled, then the first layout again. The choice is saved as the type.
	 */
	public static void switchToNextKeyboard() {
		List names = new ArrayList();
		for (Iterator iterator = getLangInputMethods().iterator(); iterator.hasNext();) {
			// Every keyboard the language lists must be an Alphabet26Layout here.
			names.add(((Alphabet26Layout) iterator.next()).getKeyBoard().getName());
		}
		if (SettingsDefault.enablePhoneKeyboard) {
			names.add("T9");
		}
		// indexOf gives -1 when the current name is not listed, so the first name is chosen; with
		// three names and the current one at index 2, 3 is not below 3 and the choice wraps to 0.
		int index = names.indexOf(getCurrentKeyboardName());
		Settings.setKeyboardType((String) names.get(index + 1 < names.size() ? index + 1 : 0));
		// The saved type takes effect because createKeyboardInputMethod reads it from settings,
		// except in hard keyboard mode, which forces "T9".
		switchToAlphabetKeyboard();
	}

	/** Name of the keyboard shown: a 26-key layout's name, "T9" for the 9-key pad. */
	public static String getCurrentKeyboardName() {
		// Returns "" rather than null when no keyboard or no name is known.
		if (currentInputMethod == null || currentInputMethod.getKeyBoard() == null) {
			return "";
		}
		String name = currentInputMethod.getKeyBoard().getName();
		return name == null ? "" : name;
	}

	/* If the preference keyboard type has changed, sync keyboardType to it */
	public static void syncKeyboardType() {
		String type = Settings.getKeyboardType();
		if (keyboardType.compareTo(type) != 0) {
			keyboardType = type;
		}
	}
}
