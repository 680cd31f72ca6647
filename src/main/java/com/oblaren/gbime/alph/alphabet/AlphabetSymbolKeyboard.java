/*
 * Shows pages of symbol strings grouped into four types and stored as symbols[type][page][slot].
 * As keys are built, one category key per type, a lock key and a back key are recognised by key
 * code. refreshPage copies the current page of the current type onto the keys whose codes fall in
 * the symbol range, and on its first call it fills page 0 from the input engine's candidates.
 * updateSymbolKeys then marks the selected category, and updateLockIcon shows the lock state that
 * all instances share. setType and nextPage change what is shown and refresh it, and reset redraws
 * everything.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.KeyboardLayout;
import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Alphabet symbol keyboard.
 */
public class AlphabetSymbolKeyboard extends AlphabetKeyboard {
	public static final int NUMBER = 0;
		
	public static final int FACE = 1;
	
	public static final int MATH = 2;
	
	public static final int OTHER = 3;
	
	/**
	 * Same index as NUMBER, so getPunctFromEbd writes the engine's punctuation or digits into this
	 * type's pages.
	 */
	public static final int PUNCT = NUMBER;
	
	/**
	 * Static, so the lock state is shared by every instance; setLocked on one keyboard changes the
	 * lock icon every instance shows on its next update.
	 */
	protected static boolean locked = false;
		
	/**
	 * Indexed [type][page][slot]; the short constructor makes 5 types of 5 pages with 12 slots
	 * each.
	 */
	protected String[][][] symbols;
	
	/**
	 * The four category keys, indexed by the type constants, so symbolKeys[type] is the key of the
	 * shown type.
	 */
	protected DrawableKey[] symbolKeys;
	
	protected DrawableKey lockKey;

	/**
	 * Holds the current page of each of the four types and is kept when the type changes, so
	 * returning to a type shows the page last viewed.
	 */
	protected int[] pageIndexes;
	
	protected int type;
	
	/**
	 * Set once refreshPage has filled page 0 from the engine, so that fill runs only on the first
	 * refresh.
	 */
	protected boolean punctLoaded;

	public AlphabetSymbolKeyboard(Context context, int id) {
		this(context, 2131034118, 2131034147, id, new String[5][5][12]);
	}

	public AlphabetSymbolKeyboard(Context context, int normal, int symbol, int id, String[][][] symbols) {
		// An id of 0 selects the symbol layout resource instead.
		super(context, id != 0 ? id : symbol);
		
		this.pageIndexes = new int[4];
		this.type = NUMBER;
		this.punctLoaded = false;
		this.symbols = symbols;
		
		InputMethodConfigLoader.loadSymbolDefaults(normal, this);
	}

	/**
	 * Counts the current type's pages after dropping trailing pages whose first slot is null. For
	 * example, with 5 pages where pages 3 and 4 start with null it returns 3. A null-led page that
	 * comes before a filled page still counts.
	 */
	private int getPageCount() {
		int idx = symbols[type].length;
		while (idx > 0 && symbols[type][idx - 1][0] == null) {
			--idx;
		}
		
		return idx;
	}
	
	private void updateLockIcon() {
		if (lockKey != null) {
			DrawableKey key = lockKey;
			if (locked) {
				key.icon = symbolLockIcon;
				key.iconPreview = symbolLockIconBlk;
			} else {
				key.icon = symbolUnlockIcon;
				key.iconPreview = symbolUnlockIconBlk;
			}
			
			// With no separate preview drawable the preview reuses the key icon, and its bounds
			// are set to its intrinsic size.
			key.iconPreview = key.iconPreview == null ? key.icon : key.iconPreview;
			key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
		}
	}

	private void updateSymbolKeys() {
		// Update icons.
		for (DrawableKey key : symbolKeys) {
			// Stops at the first unset slot and leaves the later category keys untouched, while
			// the selected key below is still highlighted.
			if (key == null) {
				return;
			}
			
			key.setBackground(keyBackground);
			key.setTextColor(textColorFunction);
			key.label = null;
			
			if (symbolKeys[0] == key) { // NUMBER.
				// Each key shows its plain icon when selected and its Blk variant otherwise; the
				// FACE key instead uses the Sel icon when selected.
				symbolKeys[0].icon = ( type == NUMBER ) ? punctIcon : punctIconBlk;
			} else if (symbolKeys[2] == key) { // MATH.
				symbolKeys[2].icon = ( type == MATH ) ? mathIcon : mathIconBlk;
			} else if (symbolKeys[3] == key) { // OTHER.
				symbolKeys[3].icon = ( type == OTHER ) ? otherIcon : otherIconBlk;				
			} else if (symbolKeys[1] == key) { // FACE.
				symbolKeys[1].icon = ( type == FACE ) ? smileSelIcon : smileIcon;
			}
		}
		
		// Applied after the loop so the key of the shown type ends with the selection background
		// and the plain text color.
		symbolKeys[type].setBackground(selectBgIcon);
		symbolKeys[type].setTextColor(textColor);
	}

	@Override
	protected Key createKey(Resources res, KeyboardLayout layout, int x, int y, XmlResourceParser parser) {
		DrawableKey key = (DrawableKey)super.createKey(res, layout, x, y, parser);
		// Only the key's first code decides its role.
		int keyCode = key.codes[0];
		
		// Created on first use; slots 0 to 3 follow the type constants.
		if (symbolKeys == null) {
			symbolKeys = new DrawableKey[4];
		}
		
		// Lock, back and category keys fall through and get the plain key background. Code 65528
		// also gets it, with no other change, while every other key keeps the background the super
		// class gave it.
		if (keyCode == 65529) {
			lockKey = key;
		} else if (keyCode == 65528) {
			// No-op.
		} else if (keyCode == 65508) {
			key.icon = backIcon;
			key.iconPreview = backIconBlk;
		} else if (keyCode == 65525) {
			symbolKeys[1] = key;
		} else if (keyCode == 65524) {
			symbolKeys[0] = key;
		} else if (keyCode == 65526) {
			symbolKeys[2] = key;
		} else if (keyCode == 65527) {
			symbolKeys[3] = key;
		} else {
			return key;
		}
		
		key.setBackground(keyBackground);
		return key;
	}
	
	public void getPunctFromEbd() {
		// Saves the current engine mode and switches to mode 17 for the lookups; the saved mode is
		// restored at the end.
		int mode = InputEngine.getInputMode();
		InputEngine.setInputMode(17);
		
        if (this instanceof AlphabetNumberKeyboard) {
            // 数字键盘.
        	for (int i=48; i <= 57; i++) {
        		// Feeds each digit key from '0' to '9' in turn. Candidates are read in reverse
        		// order, and each single-digit candidate goes to the next page, up to the page
        		// count.
        		InputEngine.handleKey(i, null);
        		List<String> candidates = InputEngine.getCandidateList();
        		int idx = 0;
        		for (int j = candidates.size() - 1; j >= 0; j--) {
        			String cand = candidates.get(j);
	       	         if (cand.length() == 1 && Character.isDigit(cand.charAt(0)) && idx < symbols[0].length) {
	       	        	// The slot is the digit's place on the row: '1' goes to slot 0, '9' to
	       	        	// slot 8 and '0' to slot 10, so slot 9 is not written here.
	       	        	int cidx = (i == 48) ? 10 : (i  - 49);
	       	        	symbols[0][idx][cidx] = cand;
	       	        	idx++;
	       	         }
        		}
        		
        		// Clears the input so the next digit's candidates are not mixed with this digit's.
        		InputEngine.resetInput();
        	}
        } else {
            // char keyboard.
        	// '=', '$', '+', ...
            InputEngine.handleKey('*', null);
			// Takes a copy of the first candidates and then appends the further ones fetched from
			// the engine. Only the first " " entry is removed.
			List<String> candidates = new ArrayList<String>(InputEngine.getCandidateList());
            InputEngine.fetchMoreCandidates();
			candidates.addAll(InputEngine.getCandidateList());
			candidates.remove(" ");
			
	    	// The capacity of the NUMBER type is its page count times the slots of its first page,
	    	// which is 60 with the short constructor's array.
	    	int len = symbols[0].length * symbols[0][0].length;
	    	Log.i("", "n:" + len);
            int cdNum = candidates.size();
            // Nothing is written unless the engine gave at least two candidates.
            if (cdNum > 1) {
            	for (int i = 0; i < len && i < cdNum; i++) {
		            String symbol = null;
		            if (i < cdNum) {
		            	symbol = candidates.get(i);
		            }
		            
		            // Fills row-major with 12 slots per page, so candidate 13 goes to page 1, slot
		            // 1. Candidates beyond the capacity are dropped.
		            symbols[0][i / 12][i % 12] = symbol;
		        }
        	}
        }
        
		InputEngine.setInputMode(mode);
	}
	
	public String[][][] getSymbols() {
		return symbols;
	}

	public boolean isLocked() {
		return locked;
	}

	public void nextPage() {
		int count = getPageCount();
		// Wraps to page 0 after the last page: with 3 pages the index runs 0, 1, 2, 0.
		pageIndexes[type] = pageIndexes[type] == (count - 1) ? 0 : pageIndexes[type] + 1;
		refreshPage();
	}

	@Override
	public int phyKeyToGBKey(int keyCode, KeyEvent event) {
		// Physical keys map to no key on this keyboard.
		return -1;
	}

	public void refreshPage() {
		if (!punctLoaded) {
			getPunctFromEbd();
			punctLoaded = true;
		}
		
		int pageIndex = pageIndexes[type];
		String[] sym = symbols[type][pageIndex];
		Iterator<Key> i = getKeys().iterator();
		
		String country = context.getResources().getConfiguration().locale.getCountry();
		// Uses the locale's country code in lower case, or "cn" when it is empty. This value
		// replaces each {?cn} in a symbol, so "x{?cn}" under a US locale becomes "xus".
		country = country == null || country.length() == 0 ? "cn" : country.toLowerCase();
		
		while (i.hasNext()) {
			Key key = i.next();
			// Symbol keys carry codes from 65329 upward, and the code minus 65329 is the slot, so
			// code 65331 shows slot 2. Keys outside the page's length are left as they are.
			int idx = key.codes[0] - 65329;
			if (idx >= 0 && idx < sym.length) {
				// A null slot shows as an empty key.
				String label = (sym[idx] != null ? sym[idx] : "").replace("{?cn}", country);
				
				// The label is padded with a space on each side, while the text that is sent stays
				// unpadded.
				key.label = " " + label + " ";
				key.text = label;
			}
		}
	}

	@Override
	public void reset() {
		// Order: base reset, then page labels, then the lock icon, then the category highlight.
		super.reset();
		refreshPage();
		updateLockIcon();
		updateSymbolKeys();
	}

	public void setLocked(boolean locked) {
		AlphabetSymbolKeyboard.locked = locked;
		updateLockIcon();
	}

	public void setSymbols(int type, int page, String symbols) {
		// Splits on single spaces and replaces the whole page array, so its length can differ from
		// 12. "a b c" gives 3 slots, and a double space gives an empty slot.
		this.symbols[type][page] = symbols.split(" ");
	}

	public void setType(int type) {
		// Expects one of the four type constants; the saved page index of that type is kept.
		this.type = type;
		refreshPage();
		updateSymbolKeys();
	}
}
