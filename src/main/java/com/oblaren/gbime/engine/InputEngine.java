/*
 * Static layer between the keyboard UI and the native alphabetic decoder (GBApi) and handwriting
 * recognizer (HandWriteJNI). initEngine loads a language dictionary, attaches the user dictionary,
 * sets handwriting ranges and starts the decoder thread. setLanguage and setInputMode then
 * configure engine options and reset input. handleKey forwards keys and rebuilds the paged
 * candidate list, and onCandidateSelected puts the committed text in upScreenStr and adjusts the
 * user dictionary. All state lives in static fields shared by every caller.
 */
package com.oblaren.gbime.engine;

import android.content.res.Resources;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.CandidateInfo;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.dict.DecoderThread;
import com.oblaren.gbime.alph.dict.UserDictCache;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.text.TextUtil;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.handwrite.HandWriteInputMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class InputEngine {

	/**
	 * Holds the result of the last initEngine call and is read through isEngineReady.
	 */
	private static boolean engineReady = false;	
	private static int currentLanguage = 0;
	private static int inputMode = 0;
	
	/**
	 * This is the initial handwriting language; setHwLanguage acts on it and on the next two
	 * values, 65514 to 65516.
	 */
	private static final int HW_OFFSET = 65514;
	/**
	 * Maps language resource integers to handwriting range masks; initLanguageRanges fills it on
	 * first use.
	 */
	private static HashMap langRangeMap;
	private static int testCounter = 0;
	/**
	 * This is the range mask for the current language; setHwLanguage derives hwRecognizeRange from
	 * it, and handwriteInput passes that range to recognition.
	 */
	private static long mHwLanguageRangeMask = -537526272L;
	private static long hwRecognizeRange = -537526264L;
	private static int hwLanguage = HW_OFFSET;

	private static final int MAX_HW_RESULT = 20;
	private static final int MAX_HW_POINTS = 2048;
	/** How many candidates updateCandidates asks the engine for at a time. */
	public static final int CANDIDATE_PAGE_SIZE = 30;

	public static String hintFirst = "";
	public static String hintSecond = "";

	private static Resources resources;

	private static DecoderThread decoderThread;
	/**
	 * getComposingText prefers this buffer over the engine's text only when it is non-empty and
	 * the input mode is 19; resets and selections clear it.
	 */
	private static StringBuilder composingBuffer = new StringBuilder();
	/**
	 * Holds the text to commit to the editor, read through getUpScreenText.
	 */
	private static String upScreenStr = "";

	private static String[] candidates;
	private static List candidateList;
	/**
	 * Index of the first candidate requested from the engine; fetchMoreCandidates advances it and
	 * key handling resets it to 0.
	 */
	private static int candidateOffset = 0;

	/**
	 * Records whether the last 26-key setup in chooseInputMode had both engine calls return 0.
	 */
	private static boolean inputModeSet = false;

	/**
	 * Stores interleaved x,y shorts for the pending handwriting; strokeCount is the next free slot
	 * and stays even.
	 */
	private static short hwStrokes[] = new short[MAX_HW_POINTS * 2];
	private static int strokeCount = 0;
	/**
	 * Leaves one spare slot past MAX_HW_RESULT; at most MAX_HW_RESULT chars are read back.
	 */
	private static char hwResult[] = new char[MAX_HW_RESULT + 1];
	private static int hwResultCount = 0;
	private static String handwriteResult;

	/**
	 * Logs the buffer as comma-separated hex, registers it as a custom correction table, then sets
	 * option 16 of group 1 from the auto-correction setting. The return value is the sum of both
	 * engine codes, so codes 0 and -3 give -3, and the caller cannot tell which call produced a
	 * nonzero value.
	 */
	public static int registerCorrection(char[] correctInfoBuffer, int rowCount, int rowWidth) {
		StringBuffer hex = new StringBuffer();
		for (char c : correctInfoBuffer) {
			hex.append(Integer.toHexString(c)).append(",");
		}
		Logger.logInfo("GBDecoderService", "registerCorrection: " + hex.toString());
		int ret = 0;
		ret += GBApi.registerCustomCorrection(correctInfoBuffer,
				rowCount,
				rowWidth);
		int isAutoC = Settings.isAutoCorrection() ? 1 : 0;
		ret += GBApi.setEngineOption(1,
				16,
				isAutoC);

		return ret;
	}

	public static String getKeymap(int keyMode, int update, int key) {
		return GBApi.getAlpKeymap(keyMode, update, key);
	}

	/**
	 * Only the first character is replaced, and only when CharClassifier maps it: if c maps to s,
	 * cXY becomes sXY. Null or empty input gives "".
	 */
	public static String normalizeInput(final String text) {
		String normalized = text;
		if (normalized != null && normalized.length() != 0) {
			if (CharClassifier.isMappedChar(normalized.charAt(0))) {
				normalized = CharClassifier.getMappedString(normalized.charAt(0)) + normalized.substring(1);
			}
		} else {
			normalized = "";
		}

		return normalized;
	}

	/**
	 * Resets and reconfigures the engine, then goes back to the first candidate page and empties
	 * the local buffer; candidateList itself is left as it was.
	 */
	public static void resetInput(){
		reinitEngine(false);
		candidateOffset = 0;
		composingBuffer.setLength(0);
	}

	/**
	 * State 1 or 2 sets one of the two shift-cap flags, and any other state clears both. The
	 * engine refreshes its candidates before the local page is rebuilt.
	 */
	public static void setShiftState(int state, boolean isOnhand) {
		if (state == 1) {
			GBApi.setShiftCap(1, 0);
			GBApi.updateCandidates();
		} else if (state == 2){
			GBApi.setShiftCap(0, 1);
			GBApi.updateCandidates();
		} else {
			GBApi.setShiftCap(0, 0);
			GBApi.updateCandidates();
		}
		updateCandidates();
	}

	/**
	 * Initializes the recognizer with the default data (null data is only logged), fills
	 * langRangeMap once, and picks the mask for currentLanguage, falling back to the default mask
	 * for unmapped languages. It then reapplies hwLanguage so hwRecognizeRange follows the new
	 * mask.
	 */
	private static void initLanguageRanges(Resources resources){
		byte[] dict = UserDictCache.getDefaultData(resources);
		if (dict == null) {
			Logger.logDebug("GBDecoderService", "GBHW.init() failed null data");
		}else{
			int ret = HandWriteJNI.GBHWInit(dict, 0);
			if (ret != 0) {
				// initialization errors are ignored
			}
		}
		if(langRangeMap == null){
			langRangeMap = new HashMap();
			langRangeMap.put(resources.getInteger(R.integer.lang_english), 268828672L);
			langRangeMap.put(resources.getInteger(R.integer.lang_german), 521535488L);
			// Spanish, Italian and Portuguese share one mask.
			langRangeMap.put(resources.getInteger(R.integer.lang_spanish), 401997824L);
			langRangeMap.put(resources.getInteger(R.integer.lang_italian), 401997824L);
			langRangeMap.put(resources.getInteger(R.integer.lang_portguese), 401997824L);
		}
		mHwLanguageRangeMask = langRangeMap.get(currentLanguage) == null? -537526272L
				: (Long)langRangeMap.get(currentLanguage);

		setHwLanguage(hwLanguage);
		Logger.logWarning("GBDecoderService", "lang: "
				+ Integer.toHexString(currentLanguage) + " range: " + Long.toHexString(mHwLanguageRangeMask));
	}

	/**
	 * A null candidate commits the current composing text and resets input. Otherwise, with a
	 * non-empty engine state, the engine selects the candidate and its commit string becomes
	 * upScreenStr. Candidates are then cleared, unless association is on or the state is 4, 5 or
	 * 8, in which case they are refreshed.
	 */
	public static void onCandidateSelected(CandidateInfo candidateInfo) {
		if (candidateInfo == null) {
			upScreenStr = getComposingText();
			composingBuffer.setLength(0);
			resetInput();

		} else { 
			String text = candidateInfo.getText();
			int inputState = GBApi.getInputState();
			composingBuffer.setLength(0);
			if (inputState != 0) { // Composing input is not empty.
				GBApi.selectCandidateEx(text, candidateInfo.getIndex());
				upScreenStr = GBApi.getUpScreenStr();
				boolean associate = Settings.isAssociate();
				if (!associate && inputState != 4&& inputState != 5&&inputState != 8) {
					clearCandidates();
				} else {
					updateCandidates();
				}
			} else { // Input is empty.
				upScreenStr = text;
			}
			Logger.logWarning("GBDecoderService", "selectCandidateInfo isAutoCap: " + GBIme.getInstance().isAutoCap() 
					+ " wordCap: " +  TextUtil.getWordCap(text));
			// With auto-capitalization on and a word that getWordCap flags as capitalized, the
			// capitalized form is removed from the user dictionary. If neither it nor its
			// lowercase form is in the database, a lowercase copy is added when canStoreLowerCase
			// allows it.
			if(GBIme.getInstance().isAutoCap()
					&& TextUtil.getWordCap(text) == 1){
				if(isInDatabase(text)){
					GBApi.udbDeletePhrase(text);
				}else{
					GBApi.udbDeletePhrase(text);
					if(TextUtil.canStoreLowerCase(text)){
						GBApi.udbAddPhrase(text.toLowerCase(), null);
					}
				}

			}
			// Phrases ending with a symbol are not kept in the user dictionary
			char lastChar = text.charAt(text.length() - 1);
			// For example, selecting "ok." removes "ok." from the user dictionary. The text must
			// be non-empty here, or charAt(-1) throws.
			if (!Character.isLetter(lastChar) && !Character.isDigit(lastChar)) {
				GBApi.udbDeletePhrase(text);
			}
		}
	}

	/**
	 * Resets the engine and reapplies a fixed set of options, reading the association option from
	 * Settings on each call; only the first three return codes are logged.
	 */
	private static void reinitEngine(boolean updateboard) {
		int ret2;
		GBApi.reset();
		int ret = GBApi.setEngineOption(1,
				256,
				1);
		ret2 = GBApi.setEngineOption(1,
				16384,
				1);
		int mode = Settings.isAssociate() ? 1 : 0;
		int associateRet = GBApi.setEngineOption(3,
				33554432,
				mode);
		GBApi.setEngineOption(1,
				8192, 65423);
		GBApi.setEngineOption(1,
				32768,
				1);
		Logger.logWarning("GBDecoderService", "reinitIM ret: " + ret + " ret2: " + ret2 
				+ " ret3: " + associateRet);
	}

	/**
	 * Swaps a[i] and a[j] whenever a[i] is more than two characters longer than a[j]. For
	 * ["abcd","a"], 4-2 > 1, so the result is ["a","abcd"]; ["abc","a"] stays as it is, since 3-2
	 * is not greater than 1.
	 */
	private static void sortCandidates(String[] candidateArray) {
		int top = candidateArray.length;
		for (int i = 0; i < top ; i++) {
			for (int j = i + 1; j < top; j++) {
				String first = candidateArray[i];
				String second = candidateArray[j];
				if (first.length() - 2 > second.length()) {
					candidateArray[i] = second;
					candidateArray[j] = first;
				}
			}
		}
	}

	/**
	 * Always returns true, whatever the engine returns for the mode.
	 */
	public static boolean setInputMode(int newInputMode) {
		inputMode = newInputMode;
		GBApi.setCurInputMode(inputMode);
		resetInput();
		return true;
	}

	/**
	 * The engine is reloaded only when the language changes, and a failed load returns false
	 * before the mode is touched. If the engine rejects the chosen mode, chooseInputMode runs once
	 * more. Options 64 and 128 are cleared, then 64 is enabled for mode 18 or 128 for mode 19.
	 */
	public static boolean setLanguage(int language, int mode) {
		if ((language != currentLanguage) && !initEngine(resources, language, mode)) {
			return false;
		}
		inputMode = chooseInputMode();
		resetInput();
		GBApi.setCurLanguage(language, 0);
		if (GBApi.setCurInputMode(inputMode) != 0) {
			inputMode = chooseInputMode();
			GBApi.setCurInputMode(inputMode);
		}
		GBApi.setEngineOption(1, 64, 0);
		GBApi.setEngineOption(1, 128, 0);
		GBApi.setEngineOption(3, 8, 0);
		GBApi.setEngineOption(3, 16, 1);
		if (inputMode == 18) {
			GBApi.setEngineOption(1, 64, 1);
		} else if (inputMode == 19) {
			GBApi.setEngineOption(1, 128, 1);
		}
		// initEngine already set this when the language changed; this line also covers an
		// unchanged language.
		InputEngine.currentLanguage = language;

		return true;
	}

	/**
	 * Sends one key to the engine, rebuilds candidates from the first page, and returns whether
	 * the candidate bar should be redrawn. In mode 18, the first character of keyText replaces the
	 * mapped code, except for primary code 65504. Result 2 with code 65504 and no composing text
	 * clears the list and returns false.
	 */
	public static boolean handleKey(int primaryCode, CharSequence keyText) {
		long mappedCode = CharClassifier.mapKeyCode(primaryCode);
		boolean redrawCandidates = true;
		candidateOffset = 0;

		long keyCode = mappedCode;
		if (primaryCode != 65504 && inputMode == 18 && keyText != null) {
			keyCode = keyText.charAt(0);
		}
		long start = System.currentTimeMillis();
		int handled = GBApi.handleKey((int) keyCode);
		long end = System.currentTimeMillis();
		Logger.logInfo("GBDecoderService", "time: " + (end - start));
		Logger.logWarning("GBDecoderService", "send key rc:," + handled + " im: " + inputMode);
		switch (handled) {
		case 2: // Input not consumed.
			if (primaryCode == 65504) {
				if (GBApi.getComposing() != null && GBApi.getComposing().length() > 0) {
					updateCandidates();
				} else {
					redrawCandidates = false;
					clearCandidates();
				}
			} else {
				updateCandidates();
			}
			break;
		case -16324:
			clearCandidates();
			break;
		default:
			updateCandidates();
		}
		
		return redrawCandidates;
	}	

	/**
	 * Returns true for code 0 and also for -4073; any other code is logged and gives false.
	 */
	public static boolean addUserPhrase(int matchType, String candString) {
		int rc = GBApi.udbAddPhrase(candString, null);
		if (rc != 0) {
			Logger.logDebug("GBDecoderService", "GBMMI.handleInputEvent" +
					"(GBMMIEventType.Add_ShPhrase) failed rc:" + rc);
		}
		return ((rc == 0) || (rc == -4073));
	}

	/**
	 * Loads the dictionary and initializes the engine, and logs the user-dictionary attach result
	 * without checking it. Returns true only when both the load and initialize return 0, and
	 * engineReady mirrors that result; resources and the language are stored either way. The
	 * decoder thread is created once and reused.
	 */
	public static boolean initEngine(Resources rs, int languageId, int inputMode) {
		boolean inited = false;
		byte[] dictData = UserDictCache.getResourceData(languageId, rs);
		int ret1 = GBApi.loadLanguageDB(languageId, 0, dictData);
		int ret2 = GBApi.initialize();
		Logger.logWarning("GBDecoderService",
				"initEngine ret1: " + ret1 + " ret2: " + ret2 + " ret3: "
				+ GBApi.udbAttach(languageId, 0, UserDictCache.getDict(languageId)) + " versoin: " + GBApi.getVersion());
		resources = rs;
		// This is set before initLanguageRanges, which looks up the mask for currentLanguage.
		currentLanguage = languageId;
		initLanguageRanges(rs);
		if (decoderThread == null) {
			decoderThread = new DecoderThread();
			decoderThread.start();
		}

		inited = ((ret1 == 0) && (ret2 == 0));
		engineReady = inited;
		hintFirst = rs.getString(R.string.hint_first);
		hintSecond = rs.getString(R.string.hint_second);
		
		return inited;
	}

	public static int registerFuzzyMatch(char[] fuzzyInfoBuffer, int rowCount, int rowWidth) {
		Logger.logInfo("GBDecoderService", "registerFuzz");
		return GBApi.alpRegisterExplicitFuzzyMatchMap(fuzzyInfoBuffer, rowCount, rowWidth);
	}

	/**
	 * Value 65514 gives the language mask with bit 0x80000 added, 65515 gives the mask alone, and
	 * 65516 gives a fixed 0x10000. Any other value keeps the previous range.
	 */
	public static void setHwLanguage(int language) {
		hwLanguage = language;
		switch(language){
			case 65514:
				hwRecognizeRange = mHwLanguageRangeMask | 0x80000L;
				break;
			case 65515:
				hwRecognizeRange = mHwLanguageRangeMask;
				break;
			case 65516:
				hwRecognizeRange = 65536L;
				break;
		}
		Logger.logInfo("GBDecoderService", "mHwLanguageRange: " + Long.toHexString(mHwLanguageRangeMask)
				+ " range: " + Long.toHexString(hwRecognizeRange));
	}

	public static boolean isInputModeSet() {
		return inputModeSet;
	}

	/**
	 * Action 0 appends a point, action 1 appends a (-1,0) stroke end, and action 2 appends
	 * (-1,-1), recognizes and clears. Action 3 discards the strokes, and other actions return
	 * false. Below slot 4094, points are recorded; from 4094 on, actions 0 and 1 are skipped,
	 * which leaves the last pair for action 2's terminator in the 4096-slot array.
	 */
	public static boolean handwriteInput(int x, int y, int action) {
		boolean ret = true;
		upScreenStr = "";
		
		if(strokeCount < MAX_HW_POINTS * 2 - 2 || action >= 2){
			switch(action){
			case 0:
		        hwStrokes[strokeCount++] = (short)(x);
		        hwStrokes[strokeCount++] = (short)(y);
		        break;

		      case 1:
		        hwStrokes[strokeCount++] = (short)(-1);
		        hwStrokes[strokeCount++] = (short)(0);
		        break;

		      case 2:
		        hwStrokes[strokeCount++] = (short)(-1);
		        hwStrokes[strokeCount++] = (short)(-1);
		        hwResultCount = HandWriteJNI.GBHWRecognize(hwStrokes, hwResult, MAX_HW_RESULT, hwRecognizeRange);
		        if (hwResultCount <= 0) {
		          handwriteResult = "";
		        } else {
		          // Math.min limits the result to MAX_HW_RESULT chars even when the recognizer
		          // reports a larger count.
		          handwriteResult =new String(hwResult, 0, Math.min(hwResultCount, MAX_HW_RESULT)) ;
		        }
		        strokeCount = 0;
		        break;

		      case 3:
		        strokeCount = 0;
		        break;

		      default:
		        ret = false;
		        break;
			}
			
		}
		
		return ret;
		
	}

	/**
	 * True when the engine returns 0 for the word or its lowercase form, so "Hello" counts when
	 * only "hello" is stored.
	 */
	public static boolean isInDatabase(String candString) {
		Logger.logWarning("GBDecoderService", "isInDatabase: " + candString + " " + GBApi.isInDatabase(candString));
		return candString != null && (GBApi.isInDatabase(candString) == 0 
				|| GBApi.isInDatabase(candString.toLowerCase()) == 0);
	}

	/**
	 * Collapses the engine state into three kinds: state 0 gives 0, state 7 gives 2, and every
	 * other state gives 1.
	 */
	public static int getInputStateType(){
		int inputState = GBApi.getInputState();
		int ret;
		Logger.logWarning("GBDecoderService", "inputState: " + inputState);
		switch(inputState){
		case 0:
			ret = 0;
			break;
		case 7:
			ret = 2;
			break;
		default:
			ret = 1;
			break;

		}

		return ret;
	}

	public static int getInputState(){
		return GBApi.getInputState();
	}

	public static String getComposingText() {
		String queryResult;
		if (composingBuffer.length() > 0 && inputMode == 19) {
			queryResult = normalizeInput(composingBuffer.toString());
		} else {
			queryResult = normalizeInput(GBApi.getComposing());
		}
		
		return queryResult;
	}

	/**
	 * More candidates. True if candidates are appended.
	 */
	public static boolean fetchMoreCandidates() {
		// candidateList must already hold a page, or size() fails. The offset advances by the page
		// size, for example from 0 to 30, and the list then holds only the new page.
		boolean appended = false;
		if (GBApi.haveMoreCandate()) {
			candidateOffset += candidateList.size();
			updateCandidates();
			appended = true;
		}

		return appended;
	}

	/**
	 * Back to the first page of candidates after fetchMoreCandidates.
	 */
	public static void rewindCandidates() {
		if (candidateOffset > 0) {
			candidateOffset = 0;
			updateCandidates();
		}
	}

	public static List getCandidateList() {
		return candidateList;
	}

	/**
	 * Pages forward until the engine reports no more, then selects the last entry by its index
	 * within the final page and commits the engine's result. Always returns 0.
	 */
	public static int selectLastCandidate() {
		while (fetchMoreCandidates()) {}
		GBApi.selectCandidateEx((String)candidateList.get(candidateList.size() - 1), candidateList.size() - 1);
		upScreenStr = GBApi.getUpScreenStr();
		updateCandidates();

		return 0;
	}

	public static boolean isEngineReady() {
		return engineReady;
	}

	public static int getInputMode() {
		return inputMode;
	}

	public static String getUpScreenText() {
		return upScreenStr == null ? "" : normalizeInput(upScreenStr);
	}

	public static String getHandwriteResult() {
		return handwriteResult;
	}

	/**
	 * Returns 18 for a 26-key, handwriting or undetermined keyboard, and 17 otherwise. In the 18
	 * case, the engine is reset and set to mode 19, and inputModeSet records whether both calls
	 * returned 0; the 17 case leaves inputModeSet unchanged.
	 */
	private static int chooseInputMode() {
		int im;
		if (KeyboardSwitcher.getCurrentInputMethodInstance() == null || KeyboardSwitcher.getKeyboardType().equals("26") 
				|| KeyboardSwitcher.getCurrentInputMethodInstance() instanceof Alphabet26Layout
				|| KeyboardSwitcher.getCurrentInputMethodInstance() instanceof HandWriteInputMethod) {
			im = 18;
			GBApi.reset();
			int langRet = GBApi.setCurLanguage(currentLanguage, 0);
			int modeRet = GBApi.setCurInputMode(19);
			if(langRet == 0 && modeRet == 0){
				inputModeSet = true;
			}else{
				inputModeSet = false;
			}
		} else {
			im = 17;
		}
		return im;
	}

	/**
	 * Fetches CANDIDATE_PAGE_SIZE candidates starting at candidateOffset and may reorder them. In
	 * mode 18, composing text shorter than SettingsDefault.candidateStart replaces the page: with
	 * candidateStart 3, composing "a" gives the list ["a"].
	 */
	private static void updateCandidates() {
		Logger.logWarning("GBDecoderService", "updateCandidates");
		candidateList = null;
		candidates = GBApi.getCandidates(candidateOffset, CANDIDATE_PAGE_SIZE);
		String composing =  getComposingText();
		int composingLength = composing.length();
		// Move candidates much longer than a later one behind it
		if (composingLength > 1 && SettingsDefault.candidateMode.equals("left") ) {
			sortCandidates(candidates);
		}

		if (composingLength > 0 && composingLength < SettingsDefault.candidateStart && inputMode == 18) {
			candidates = new String[1];
			candidates[0] = composing;
		}
		if (SettingsDefault.isTest && testCounter++ > 1000) {
			candidates = new String[1];
			candidates[0] = composing;
		}
		
		if (candidateList == null) {
			// Arrays.asList gives a fixed-size list backed by the array, so entries cannot be
			// added or removed.
			candidateList = Arrays.asList(candidates);
		}
	}

	/**
	 * Uses an empty list rather than null, so size() on getCandidateList's result returns 0.
	 */
	private static void clearCandidates() {
		candidateList = new ArrayList();
	}
}
