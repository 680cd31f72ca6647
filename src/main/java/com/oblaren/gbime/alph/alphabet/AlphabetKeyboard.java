/*
 * Serves as the base for the alphabet keyboards: it loads shared skin drawables, sorts keys as the
 * layout builds them and keeps the caps, mode, language and space keys so that reset and the shift
 * methods can restyle them. Character keys take a mini label from their popup characters, while
 * the listed function codes get icons and the function background. Overrides and key events wait
 * in maps for subclasses, and isSmartkey checks the input method's smart key ranges, falling back
 * to letters.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.AbstractGBKeyboard;
import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.KeyboardLayout;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.skin.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AlphabetKeyboard extends AbstractGBKeyboard {

	public static String ALPH_LATIN = "latin";
	public static String ALPH_UNKNOW = null;
	/**
	 * Shared by every instance and loaded once: the constructor fills a first set while capOnIcon
	 * or keyBgIcon is null, createKey fills the rest while menuIcon is null, and shiftIcon comes
	 * from the caps key's state icon.
	 */
	protected static Drawable backIcon;
	protected static Drawable backIconBlk;
	private static Drawable capOnIcon;
	protected static Drawable charKeyIcon;
	protected static Drawable charKeyIconBlk;
	protected static Drawable handwriteIcon;
	protected static Drawable handwriteIconBlk;
	protected static Drawable selectBgIcon;
	protected static Drawable smileSelIcon;
	protected static Drawable keyBgIcon;
	protected static Drawable menuIcon;
	protected static Drawable menuIconBlk;
	protected static Drawable mtBgIcon;
	protected static Drawable mtFunctionBgIcon;
	protected static Drawable punctIcon;
	protected static Drawable punctIconBlk;
	protected static Drawable mathIcon;
	protected static Drawable mathIconBlk;
	protected static Drawable otherIcon;
	protected static Drawable otherIconBlk;
	private static Drawable shiftIcon;
	protected static Drawable smartKeyIcon;
	protected static Drawable smartKeyIconBlk;
	protected static Drawable symbolLockIcon;
	protected static Drawable symbolLockIconBlk;
	protected static Drawable symbolUnlockIcon;
	protected static Drawable symbolUnlockIconBlk;
	protected static Drawable turnPageIcon;
	protected static Drawable turnPageIconBlk;
	/**
	 * These four are set when createKey builds a key with the matching code, and stay null if the
	 * layout has none.
	 */
	protected DrawableKey capsKey;
	
	protected HashMap keyEventMap;

	/**
	 * Maps key code to a KeyOverride; it is created by the first addKey, so readers must allow
	 * null, and a later addKey for the same code replaces the entry.
	 */
	protected HashMap keyOverrideMap;

	protected DrawableKey langKey;
	
	protected DrawableKey modeKey;
	
	protected DrawableKey spaceKey;		

	public AlphabetKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
		if ((capOnIcon == null) || (keyBgIcon == null)) {
			capOnIcon = SkinManager.getDrawable("cap_on_icon");
			smartKeyIcon = SkinManager.getDrawable("keyboard_key_smart");
			charKeyIcon = SkinManager.getDrawable("keyboard_key_char");
			smartKeyIconBlk = SkinManager.getDrawable("keyboard_key_smart_blk");
			charKeyIconBlk = SkinManager.getDrawable("keyboard_key_char_blk");
			mtBgIcon = SkinManager.getDrawable("keyboard_key_mt_bg");
			mtFunctionBgIcon = SkinManager.getDrawable("keyboard_key_mt_function_bg");
			keyBgIcon = SkinManager.getDrawable("keyboard_key_bg");
		}
	}

	@Override
	protected Key createKey(Resources resources, KeyboardLayout layout, int x, int y, XmlResourceParser parser) {
		DrawableKey localDrawableKey = (DrawableKey)super.createKey(resources, layout, x, y, parser);
		if (menuIcon == null) {
			menuIcon = SkinManager.getDrawable("keyboard_key_menu");
			menuIconBlk = SkinManager.getDrawable("keyboard_key_menu_blk");
			handwriteIcon = SkinManager.getDrawable("handwrite_key");
			handwriteIconBlk = SkinManager.getDrawable("handwrite_key_blk");
			symbolLockIcon = SkinManager.getDrawable("symbol_lock_icon");
			symbolUnlockIcon = SkinManager.getDrawable("symbol_unlock_icon");
			symbolLockIconBlk = SkinManager.getDrawable("symbol_lock_icon_blk");
			symbolUnlockIconBlk = SkinManager.getDrawable("symbol_unlock_icon_blk");
			turnPageIcon = SkinManager.getDrawable("keyboard_key_turnpage");
			turnPageIconBlk = SkinManager.getDrawable("keyboard_key_turnpage_blk");
			backIcon = SkinManager.getDrawable("keyboard_key_back");
			backIconBlk = SkinManager.getDrawable("keyboard_key_back_blk");
			selectBgIcon = SkinManager.getDrawable("keyboard_key_sel_bg");
			smileSelIcon = SkinManager.getDrawable("keyboard_smile_sel");

            punctIcon = SkinManager.getDrawable("symbol_punct");
            punctIconBlk = SkinManager.getDrawable("symbol_punct_blk");
            mathIcon = SkinManager.getDrawable("symbol_math");
            mathIconBlk = SkinManager.getDrawable("symbol_math_blk");
            otherIcon = SkinManager.getDrawable("symbol_other");
            otherIconBlk = SkinManager.getDrawable("symbol_other_blk");
		}
		// A nonzero mappedChar replaces the first code and, on a key with no label or icon,
		// becomes its one-character label.
		if (localDrawableKey.mappedChar != 0) {
			localDrawableKey.codes[0] = localDrawableKey.mappedChar;
			if ((localDrawableKey.label == null) && (localDrawableKey.icon == null)) {
				localDrawableKey.label = new String(new char[] { (char)localDrawableKey.mappedChar });
			}
		}
		// The listed codes are function keys, which are remembered or given icons and then share
		// the function background; any other code takes the default branch and returns early as a
		// character key.
		switch (localDrawableKey.codes[0]) {
		case 65507:
			capsKey = localDrawableKey;
			shiftIcon = localDrawableKey.getStateIcon();
			break;
		case 65520:
			modeKey = localDrawableKey;
			break;
		case 65521:
			langKey = localDrawableKey;
			break;
		case 65534:
			localDrawableKey.icon = handwriteIcon;
			localDrawableKey.iconBlk = handwriteIconBlk;
			break;
		case 65522:
		case 65523:
			break;
		case 65530:
			localDrawableKey.icon = menuIcon;
			localDrawableKey.iconBlk = menuIconBlk;
			break;
		case 65505:
			spaceKey = localDrawableKey;
			break;
		default:
	        // A trailing digit is dropped unless mini numbers are on, then a lone
	        // non-letter-or-digit unless mini symbols are on: with mini numbers off, "abc2" shows
	        // "abc" and "2" alone leaves no mini label.
	        if ((localDrawableKey.popupCharacters != null) && (localDrawableKey.popupCharacters.length() > 0)) {
	            String str = localDrawableKey.popupCharacters.toString();
                if ((!SettingsDefault.enableMiniNumber)
	                    && (Character.isDigit(str.charAt(-1 + str.length())))) {
	                str = str.substring(0, -1 + str.length());
	            }
                if ((!SettingsDefault.enableMiniSymbol)
	                    && ((str.length() == 1) && (!Character.isLetterOrDigit(str.charAt(0))))) {
	                str = str.substring(0, -1 + str.length());
	            }
	            if (str.length() > 0) {
	                localDrawableKey.miniLabel = str;
	            } else {
	                localDrawableKey.miniLabel = null;
	            }
	        }
	        if (localDrawableKey.codes.length > 1) {
	            localDrawableKey.multiCodes = localDrawableKey.codes;
	        }
	        if ((localDrawableKey.label != null) && (localDrawableKey.label.equals(":)"))) {
	            localDrawableKey.icon = smileyIcon;
	            localDrawableKey.label = null;
	        }
	        return localDrawableKey;
		}
		// every function key shares the function key background
		localDrawableKey.setKeyBackground(functionKeyBackground);
		return localDrawableKey;
	}	

	public void addKey(int key, String label, String chars, Drawable icon, String text) {
		KeyOverride localKeyOverride = new KeyOverride(key, label, chars, icon, text);
		if (keyOverrideMap == null) {
			keyOverrideMap = new HashMap();
		}
		keyOverrideMap.put(key, localKeyOverride);	
	}
	
	public void addKeyEvent(int key, String s) {
		if (keyEventMap == null) {
			keyEventMap = new HashMap();
		}
		keyEventMap.put(key, s);
	}
	
	@Override
	public int getShiftState() {
		return shiftState;
	}
	
	/**
	 * The first range that lists the key decides: includedKeys gives true, excludedKeys false, and
	 * start..end gives true, while a range with start 0 is checked only through its lists. For
	 * example, 'a'..'z' excluding 'q' makes 'q' false and 'm' true. With no range list, a key is
	 * smart only if it is a letter.
	 */
	@Override
	public boolean isSmartkey(int key) {
		ArrayList<SmartKeyRange> smartKeyRangeList = ((AlphabetInputMethod)getInputMethod()).getSmartKeyRange();
		if (smartKeyRangeList != null) {
			Iterator<SmartKeyRange> iterator = smartKeyRangeList.iterator();
			SmartKeyRange smartKeyRange;
			do {
				if (!iterator.hasNext()) {
					return false;
				}
				smartKeyRange = iterator.next();
				if ((smartKeyRange.includedKeys != null) && (smartKeyRange.includedKeys.indexOf(key) >= 0)) {
					return true;
				}
				if ((smartKeyRange.excludedKeys != null) && (smartKeyRange.excludedKeys.indexOf(key) >= 0)) {
					return false;
				}
			} while ((smartKeyRange.start == 0) || (key < smartKeyRange.start) || (key > smartKeyRange.end));
			return true;
		}
		return Character.isLetter(key);
	}
	
	/**
	 * No physical key maps at this level; Alphabet9Keyboard overrides this.
	 */
	@Override
	public int phyKeyToGBKey(int keyCode, KeyEvent event) {
			return -1;
	}
	
	@Override
	public String phyKeyToPunct(int key, KeyEvent keyEvent) {
			return null;
	}
	
	/**
	 * Shift is re-applied unchanged unless the input method cannot auto-capitalize while shift
	 * state is 1; in that case both shift and state are cleared.
	 */
	@Override
	public void reset() {
		if (langKey != null) {
			langKey.label = getInputMethod().getShortName();
		}
		if (modeKey != null) {
			modeKey.icon = ((getInputMethod().getInputMode() == 6) ? smartKeyIcon : charKeyIcon);
			modeKey.iconBlk = ((getInputMethod().getInputMode() == 6) ? smartKeyIconBlk : charKeyIconBlk);
			modeKey.label = null;
		}
		if ((getInputMethod().canAutoCap()) || (getShiftState() != 1)) {
			setShifted(isShifted());
			setShiftState(shiftState);
		} else {
			setShifted(false);
			setShiftState(0);
		}
	}

	/**
	 * State 1 shows capOnIcon on the caps key, and any other state shows the icon the key was
	 * built with.
	 */
	@Override
	public void setShiftState(int shiftLock, boolean check) {
		super.setShiftState(shiftLock, check);
		if (capsKey != null) {
			if (shiftState == 1) {
				capsKey.setStateIcon(AlphabetKeyboard.capOnIcon);
			} else {
				capsKey.setStateIcon(AlphabetKeyboard.shiftIcon);
			}
		}
	}
	
	/**
	 * The caps key's on flag follows the value before the superclass records it.
	 */
	@Override
	public boolean setShifted(boolean shifted) {
		if (capsKey != null) {
			capsKey.on = shifted;
		}
		return super.setShifted(shifted);
	}
}
