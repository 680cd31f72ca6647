/*
 * Process-wide default values for keyboard features, keyboard type and candidate layout, held as
 * mutable static fields so that any class in the process can read or change them.
 */
package com.oblaren.gbime.alph.fa.settings;

public class SettingsDefault {
	/**
	 * Shared string constants, so that code comparing keyboardType or candidateMode can use the
	 * same values these fields start with.
	 */
	public static final String EXPLICIT = "explicit";
	public static final String QWERTY = "qwerty";
	
	public static boolean enablePhoneKeyboard = true;
	public static boolean enableHandwrite = true;
	public static boolean enableMultitap = true;

	public static boolean enableMiniNumber = false;
	public static boolean enableMiniSymbol = false;
	public static boolean enablePopupMinikeyboard = true;
	public static boolean enablePopupKeypreview = true;
	public static boolean enablePopupCandidate 	= true;
	public static boolean enableIconScale 		= true;
	public static boolean enableSwipe = true;
	public static boolean enableSmartPunct = true;
	public static boolean enablePatend = true;
	
	public static boolean alwaysShowInputview = false;
	
	public static String keyboardType = EXPLICIT;
	
	public static boolean handleBackAsDel = false;
	public static boolean handleUpdownAsLeftright = false;
	public static final String CAND_NORMAL = "normal";
	public static final String CAND_FIX_LEFT = "left";
	public static final String CAND_NORMAL_LEFT = "normal-left";
	public static String candidateMode = CAND_FIX_LEFT;
	public static int candidateStart = 2;

	public static boolean isTest = false;
}
