/*
 * Shows a paged grid of symbol candidates for a hardware-keypad input method and commits the
 * chosen symbol through a callback. Candidates are read from a provider into a list, split by
 * computePages into pages of rows of equal-width items, and drawView inflates the current page
 * into a grid. Keys, clicks and touches move a focus index over the grid's children; focusing
 * recolors items, records the focused candidate and numbers the items of the focused row so digit
 * keys can pick them. After a selection the callback is also told to exit, unless the panel is
 * locked. Call setRowMaxNumber with a positive count before reset or a size change, and let
 * onFinishInflate run first, since it supplies lockIcon and gridContainer.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class HardSymbolInputView extends InputView implements View.OnClickListener {

    private final String TAG = "Symbol";
    private Context context;
    private SymbolCallback callback;
    private LayoutInflater inflater = null;

    //GridView [begin]
    int focusIndex = 0;
    private int prevFocusIndex = 0;
    /**
     * Rows per page used by computePages when it splits candidates into pages.
     */
    int maxRowsPerPage = 2;
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * One entry per page, each a List of Integer indexes into candidates, rebuilt by computePages.
     */
    private List pageIndexes;
    private int candidateColor;
	private int candidateActiveColor;
	
    //GridView [end]
    private int balloonTextSize; 
    private int balloonColor;
    
	/**
	 * Set by focusCandidate from the focused child's tag; this is what getSymbol and onClick hand
	 * to the callback.
	 */
	private CandidateInfo focusedCandidate = null;
	
	SymbolGridView gridView;
	private boolean locked = false;
	private boolean initialized = false;
	private CandidateView candidatesView;
	private ViewGroup gridContainer = null;
	private ViewGroup footerContainer = null;
	private String lastTouchText;
	/**
	 * Item views inflated by drawView and reused by position, so turning pages does not inflate
	 * again.
	 */
	private ArrayList viewCache = null;
	private ImageView lockIcon = null;
	private Drawable lockOnDrawable = null;
	private Drawable lockOffDrawable = null;
	/**
	 * Full display width; item widths are derived from it rather than from this view's width.
	 */
	int screenWidth = 0;
	/**
	 * Set by showKeyTips once a row has been numbered; digit keys commit only while it is true.
	 */
	private boolean keyTipsShown = false;
	private CandidateProvider dataProvider = null;
	private ArrayList candidates = null;
	private String pageText = null;
	private BalloonHint balloonHint;
	int itemSpacing = 0; 
	/**
	 * Items per row; stays -1 until setRowMaxNumber is called.
	 */
	private int rowMaxNumber = -1;
	private boolean gbFocus = false;
	
    public HardSymbolInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	candidateColor = SkinManager.getColor("candidate_color");
    	candidateActiveColor = SkinManager.getColor("candidate_active_color");
    	balloonTextSize = context.getResources().getDimensionPixelSize(R.dimen.candidate_font_size);
    	balloonColor = SkinManager.getColor("candidate_ballon_color");
    	
    	lockOnDrawable = context.getResources().getDrawable(R.drawable.gbime_sym_lock_on);
    	lockOffDrawable = context.getResources().getDrawable(R.drawable.gbime_sym_lock_off);
        
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        viewCache = new ArrayList();
        candidates = new ArrayList();
        
        itemSpacing = context.getResources().getDimensionPixelSize(R.dimen.sym_candidates_spacing);
    }
    
    @Override
    public void refresh() {
    }

    /**
     * Handles hardware keys: 0 toggles the lock, 1-9 commit a symbol of the focused row,
     * the D-pad moves the focus and turns pages.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Logger.logWarning(TAG, getClass().getName() + "#onKeyDown keyCode = " + keyCode);
    	CandidateInfo info;
    	boolean process = false;
    	// Taken before any branch redraws the page; the wrap at the end uses this value unless a
    	// branch refreshes it.
    	int childCount = gridView.getChildCount();
    	// Proposed new focus, normalized into the child range after the switch.
    	int fidx = focusIndex;
    	switch (keyCode) {
    		
    	case KeyEvent.KEYCODE_0:
    		toggleLock();
    		return true;
    		
    	case KeyEvent.KEYCODE_1:
    	case KeyEvent.KEYCODE_2:
    	case KeyEvent.KEYCODE_3:
    	case KeyEvent.KEYCODE_4:
    	case KeyEvent.KEYCODE_5:
    	case KeyEvent.KEYCODE_6:
    	case KeyEvent.KEYCODE_7:
    	case KeyEvent.KEYCODE_8:
    	case KeyEvent.KEYCODE_9:
    		if (keyTipsShown) {
    			// KEYCODE_1..KEYCODE_9 follow KEYCODE_0 consecutively, so this yields the digit
    			// 1..9, used as a 1-based position in the focused row.
    			info = this.getSymbol(keyCode - KeyEvent.KEYCODE_0);
    			if (info != null) {
    				if (callback != null) {
    					callback.onSymbolSelected(info);
    					// A locked panel stays open so several symbols can be typed in a row.
    					if (!isLock()) {
    						callback.onExit();
    					}
    				}
    			}
    			fidx = focusIndex;
    			process = true;
    		} else {
    			process = false;
    		}
    		break;
    	
    	// Only consumed here; the exit happens in onKeyUp when the key is released.
    	case KeyEvent.KEYCODE_STAR:
    		process = true;
    		break;
    		
    	case KeyEvent.KEYCODE_POUND:
    		// Next page, wrapping from the last page back to the first, with focus on the page's
    		// first item.
    		this.pageIndex++;
			if (this.pageIndex >= this.pageCount) {
				this.pageIndex = 0;
			} else if (this.pageIndex < 0) {
				this.pageIndex = 0;
			}
			fidx = 0;
			focusIndex = fidx;
			drawView();
			process = true;
			break;
    		
    	case KeyEvent.KEYCODE_DEL:
    		// The grid is cleared only when there are no candidates; either way the panel exits.
    		if (candidates != null && candidates.size() == 0) {
    	    	gridView.removeAllViews();
    	    }
    		if (callback != null) {
				callback.onExit();
			}
    		return true;
    		
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    		// -1 asks getSymbol for the focused candidate instead of a row position.
    		info = this.getSymbol(-1);
    		if (info != null) {
				if (callback != null) {
					callback.onSymbolSelected(info);
					if (!isLock()) {
						callback.onExit();
					}
				}
			}
    		return true;
    	
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		fidx = focusIndex - 1;
    		// Moving left off the first item turns to the previous page, wrapping from page 0 to
    		// the last page (pageCount 3 gives page 2), and focuses that page's last item.
    		if (fidx < 0) {
				// display previous page;
				this.pageIndex--;
				if (this.pageIndex >= this.pageCount) {
					this.pageIndex = 0;
				} else if (this.pageIndex < 0) {
					this.pageIndex = this.pageCount - 1 >= 0 ? this.pageCount - 1 : 0;
				}
				drawView();
				childCount = gridView.getChildCount();
				fidx = childCount - 1;
				focusIndex = fidx;
				focusCandidate(focusIndex);
			} 
    		process = true;
    		break;
    	
    	case KeyEvent.KEYCODE_DPAD_UP:
    		int target = -1;
			int[] pos = new int[2];
			
			// A negative focus is treated as the first item before locating it on screen.
			if (focusIndex < 0) {
				focusIndex = 0;
			}
			View btn = gridView.getChildAt(focusIndex);
			if (btn == null) {
				return false;
			}
			int btnh = btn.getHeight();
			int btnw = btn.getWidth();
			btn.getLocationOnScreen(pos);
			int selfx = pos[0];
			int selfy = pos[1];
			
			float ratio = 0;
			float maxRatio = 0;
			// Pick the item of the row above that overlaps the focused item most
			for (int i = 0; i < childCount; i++) {
				btn = gridView.getChildAt(i);
				int tempx, tempy, tempw;
				int[] temp = new int[2];
				btn.getLocationOnScreen(temp);
				tempx = temp[0];
				tempy = temp[1];
				tempw = btn.getWidth();
				// Only items starting above the focused one but less than two item heights above,
				// that is the adjacent row, are considered.
				if (tempy < selfy && tempy > selfy - btnh * 2) {
					// Among items whose right edge passes the focused item's left edge, the ratio
					// grows as the item starts further left: with the focused item at x 240 and
					// width 120, an item at x 200 width 120 scores 160/120, about 1.33, and one at
					// x 240 scores 1.0, so the first wins.
					ratio = ((float)(selfx - tempx + tempw))/btnw;
					if ((tempx + tempw) > selfx && 
						ratio > maxRatio) {
					    maxRatio = ratio;
					    target = i;
					}
				}
			}
			// No row above: go to the previous page without wrapping (page 0 stays 0) and focus
			// its first item.
			if (target == -1) {
				// display prev page.
				this.pageIndex--;
				target = 0;
				focusIndex = 0;
				if (this.pageIndex < 0) {
					this.pageIndex = 0;
				}
			} else {
				focusIndex = target;
			}
			drawView();
			focusCandidate(focusIndex);
			fidx = target;
    		process = true;
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		
    		fidx = focusIndex + 1;
			// While the next index is still on this page only the index moves; stepping past the
			// last item turns to the next page, wrapping to page 0, and focuses its first item.
			if (fidx < childCount || this.pageIndex >= this.pageCount) {
				
			} else {
				this.pageIndex++;
				if (pageIndex >= pageCount) {
					this.pageIndex = 0;
				} else if (pageIndex < 0) {
					this.pageIndex = 0;
				}
				fidx = 0;
				focusIndex = fidx;
				drawView();
			}
			process = true;
    		break;
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		target = -1;
			// A negative focus is reset to the first item and the key returns early, skipping the
			// wrap below.
			if (focusIndex < 0) {
				focusIndex = 0;
				drawView();
				focusCandidate(focusIndex);
				return true;
			}
			// Clamps a focus left past the end, for example after a redraw produced fewer
			// children.
			if (focusIndex >= gridView.getChildCount()) {
				focusIndex = gridView.getChildCount() - 1;
			}
			if (gridView == null) {
				return false;
			}
			btn = gridView.getChildAt(focusIndex);
			if (btn == null) {
				return false;
			}
			btnh = btn.getHeight();
			btnw = btn.getWidth();
			int[] cpos = new int[2];
			btn.getLocationOnScreen(cpos);
			selfx = cpos[0];
			selfy = cpos[1];
			maxRatio = 0;
			// Pick the item of the row below that overlaps the focused item most
			for (int i = 0; i < childCount; i++) {
				btn = gridView.getChildAt(i);
				int tempx, tempy, tempw;
				int[] temp = new int[2];
				btn.getLocationOnScreen(temp);
				tempx = temp[0];
				tempy = temp[1];
				tempw = btn.getWidth();
				// Mirror of the UP search: only items starting below the focused one but less than
				// two item heights below count.
				if (tempy > selfy && tempy < selfy + btnh * 2) {
					ratio = ((float)(selfx - tempx + tempw))/btnw;
					if ((tempx + tempw) > selfx && 
						ratio > maxRatio) {
						maxRatio = ratio;
					    target = i;
					}
				}
			}
			// No row below: turn to the next page and focus its first item; on the last page the
			// page is kept and the focus index from before the key is restored.
			if (target == -1) {
				// display next page;
				this.pageIndex++;
				if (this.pageIndex >= this.pageCount) {
					this.pageIndex = this.pageCount - 1;
					target = fidx;
				} else {
					target = 0;
					focusIndex = 0;
				}
			} else {
				focusIndex = target;
			}
			drawView();
			focusCandidate(focusIndex);
			fidx = target;
    		process = true;
    		break;
    		
    	default:
    		process = false;
    	}
		// Wraps the proposed focus: -1 becomes the last child and childCount becomes 0, so with 18
		// children index 18 maps to 0; keys not handled still refocus the current item.
		if (fidx < 0) {
			fidx = childCount - 1;
		} else if (fidx >= childCount) {
			fidx = 0;
		}
		focusIndex = fidx;
		focusCandidate(focusIndex);
    	
    	return process;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean process = true;
    	Logger.logWarning(TAG, getClass().getName() + "#onKeyUp keyCode = " + keyCode);
    	switch (keyCode) {
    	// The star key exits on release; its press was consumed in onKeyDown.
    	case KeyEvent.KEYCODE_STAR:
        	if (callback != null) {
        		callback.onExit();
        	}
        	break;
        	
    	case KeyEvent.KEYCODE_POUND:
			break;
    		
    	default:
    		process = super.onKeyUp(keyCode, event);
    	}
    	return process;
    }

    /**
     * Get the symbol to be committed by a number key or KEYCODE_DPAD_CENTER
     * 
     * @param index position to be committed
     * @return CandidateInfo to be committed
     */
    private CandidateInfo getSymbol(int index) { 
    	// With index -1 returns the focused candidate; with 1..9 focuses and returns the nth item
    	// of the focused row in child order, so with a row of children 9..17, digit 3 gives child
    	// 11; an out-of-range focus falls back to the first child.
    	Logger.logWarning(TAG, getClass().getName() + ".getSymbol index = " + index);
    	CandidateInfo info = null;
		if (gridView != null) {
			int count = gridView.getChildCount();
			if (index == -1) {
				// With no focus and nothing focused yet, the first loaded candidate is used.
				if (focusIndex < 0) {
					if (focusedCandidate == null) {
						if (candidates != null && candidates.size() > 0) {
							focusedCandidate = (CandidateInfo)candidates.get(0);
						}
					}
				}
				info = focusedCandidate;
			} else if (focusIndex > -1 && focusIndex < count) {
				View btn = gridView.getChildAt(focusIndex);
				int[] temp = new int[2];
				btn.getLocationOnScreen(temp);
				int rowY = temp[1];
				// Find the children with same y position to determine the item should be trigger by number key;
				ArrayList rowItems = new ArrayList();
				for (int i = 0; i < count; i++) {
					btn = gridView.getChildAt(i);
					btn.getLocationOnScreen(temp);
					int y = temp[1];
					// Rows are identified by exact equality of on-screen y.
					if (y == rowY) {
						rowItems.add(new Integer(i));
					}
				}
				int itemIndex = -1;
				// A digit beyond the row's length leaves the focus unchanged and returns null.
				if (index - 1 > -1 && index - 1 < rowItems.size()) {
					itemIndex = ((Integer)rowItems.get(index-1)).intValue();
				}
				if (itemIndex > -1) {
					focusIndex= itemIndex;
					focusCandidate(focusIndex);
					info = focusedCandidate;
				}
			} else {
				focusCandidate(0);
				info = focusedCandidate;
			}
		}
		return info;
	}
    
    public void hideExtendCandidate() {
	}

    public void init() {
		// Without a provider the previously loaded candidates are kept.
		if (dataProvider != null) {
			dataProvider.init();
			candidates.clear();
			while (dataProvider.hasNextCandidateInfo()) {
				CandidateInfo info = dataProvider.getNextCandidateInfo();
				candidates.add(info);
			}
		}
	}
	
	public void init(CandidateActionListener listener, BalloonHint balloon) {
		// The listener and balloon arguments are not used; only the view state is reset.
		reset();
	}
	
	public boolean isGBFocus() {
		return gbFocus;
	}
	
	public boolean isLock() {
		return locked;
	}
	
    @Override
    public void reset() {
    	// Order matters: unlock, return to the first item and page, reload candidates, split them
    	// into pages, then draw; setLocked needs lockIcon from onFinishInflate.
    	setLocked(false);
    	focusIndex = 0;
    	pageIndex = 0;
    	focusedCandidate = null;
    	init();
    	resetPages();
    	drawView();
    	this.invalidate();
    }
    
    public void setBalloonHint(BalloonHint balloon) {
		balloonHint = balloon;
    }
    
    @Override
    public void swipeLeft() {
	}
    
    @Override
    public void swipeRight() {
	}

    public CandidateView getCandidatesView() {
    	if (candidatesView == null) {
			candidatesView = new CandidateView(getContext());
		}
		return candidatesView;
	}
    
	@Override
	public void onClick(View v) {
		// A click on a grid item commits it like the center key; clicks on other views fall
		// through to the footer button ids.
		int index = gridView.indexOfChild(v);
    	Logger.logWarning(TAG, getClass().getName() + ".onClick index = " + index);
		if (index != -1) {
			focusIndex = index;
			focusCandidate(focusIndex);
			if (focusedCandidate != null) {
				if (callback != null) {
					callback.onSymbolSelected(focusedCandidate);
					if (!isLock()) {
						callback.onExit();
					}
				}
			}
		}
		
		switch (v.getId()) {
		
		case R.id.btn_sym_back:
			if (callback != null) {
    			callback.onExit();
    		}
			break;
		case R.id.btn_sym_lock:
			toggleLock();
			break;
		case R.id.btn_sym_next_page:
			// Next page with wrap to the first page, focus reset to the first item.
			this.pageIndex++;
			if (this.pageIndex >= this.pageCount) {
				this.pageIndex = 0;
			} else if (this.pageIndex < 0) {
				this.pageIndex = 0;
			}
			focusIndex = 0;
			drawView();
			break;
		}
		
	}
	
	final void showKeyTips(int idx) {
		// Every tip is hidden first; an out-of-range index leaves all tips hidden and keyTipsShown
		// false.
		keyTipsShown = false;
		if (gridView != null) {
			int childCount = gridView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = gridView.getChildAt(i);
				View tv_key = child.findViewById(R.id.tv_key);
				tv_key.setVisibility(View.INVISIBLE);
			}
			if (idx < 0 || idx >= childCount) {
				return;
			}
			View btn = gridView.getChildAt(idx);
			int[] pos = new int[2];
			btn.getLocationOnScreen(pos);
			int rowY = pos[1];
			keyTipsShown = true;
			// Items on the focused row are numbered 1, 2, ... in child order; items above are
			// skipped and the loop stops at the first item below.
			int tipNumber = 1;
			for (int i = 0; i < childCount; i++) {
				View v = gridView.getChildAt(i);
				if (v == null) {
					return;
				}
				int[] temp = new int[2];
				v.getLocationOnScreen(temp);
				int y = temp[1];
				Object tg = v.getTag();
				if (tg instanceof CandidateInfo) {
					CandidateInfo ti = (CandidateInfo)tg;
					if (ti != null) {
						Logger.logWarning(TAG, getClass().getName() + "#showKeyTipsInRow v.tag = " + ti.getDisplayText() + " and tip_index = " + tipNumber + " and y = " + rowY + " and yy = " + y);
					}
				}
				if (y == rowY) {
					TextView tv_key = (TextView)v.findViewById(R.id.tv_key);
					if (tv_key != null) {
						tv_key.setVisibility(View.VISIBLE);
						tv_key.setText(String.valueOf(tipNumber));
						tipNumber++;
					}
				} else if (y > rowY) {
					break;
				}
			}
		}
	}
	
	private void drawView() {
		Logger.logWarning(TAG, getClass().getName() + "#drawView fouceIndex = " + focusIndex);
		// Out-of-range page indexes are wrapped by getPageSymbols.
		List<CandidateInfo> list = getPageSymbols(pageIndex);
		if (gridView == null) {
			gridView = new SymbolGridView(this, context);
		} else {
			gridView.removeAllViews();
		}
		// With no symbols, or before onFinishInflate set gridContainer, the grid is left emptied
		// and the container is not updated.
		if (list == null || list.size() <= 0) {
			return;
		}
    	if (gridContainer == null) {
    		return;
		}
		int count = list.size();
		for (int i = 0; i < count; i++) {
			CandidateInfo info = list.get(i);
			String symbol = null;
			if (info != null) {
				symbol = info.getDisplayText();
			}
			View view = null;
			// Views are reused by position, so the cache grows to the largest page drawn.
			if (viewCache.size() <= i) {
				view = inflater.inflate(R.layout.gbime_sym_candidate_item, null);
				viewCache.add(view);
			} else {
				view = (View) viewCache.get(i);
			}
			view.setTag(info);
			view.setOnClickListener(this);
			TextView tv_key = (TextView) view.findViewById(R.id.tv_key);
			// Provisional label; showKeyTips, run from focusCandidate, hides it or renumbers it by
			// row.
			tv_key.setText(String.valueOf(i));
			
			TextView tv_symbol = (TextView) view.findViewById(R.id.tv_symbol);
			if (symbol != null) {
            	int defResId = -1;
            	// Whitespace symbols are shown as background images instead of text; for "&nbsp;"
            	// the tag becomes the String " ", which focusCandidate wraps in a new
            	// CandidateInfo.
            	if (symbol.equals(" ")) {
            		defResId = R.drawable.gbime_sym_candidate_white_space_bg;
            	} else if (symbol.equals("\u3000")) {
            		defResId = R.drawable.gbime_sym_candidate_white_space_bg;
            	} else if (symbol.equals("\n")) {
            		defResId = R.drawable.gbime_sym_candidate_white_backspace_bg;
            	} else if (symbol.equals("&nbsp;")) {
            		view.setTag(" ");
            		defResId = R.drawable.gbime_sym_candidate_white_space_bg;
            	}
            	if (defResId != -1) {
					tv_symbol.setBackgroundResource(defResId);
					tv_symbol.setText(null);
				} else {
					tv_symbol.setBackgroundDrawable(null);
					tv_symbol.setText(symbol);
				}
			}
			// Same width per item as itemWidth in computePages, so the rows on screen match the
			// page split.
			tv_symbol.setWidth(screenWidth / rowMaxNumber);
			tv_symbol.setTextColor(candidateColor);
			gridView.addView(view);
		}
		// The container holds only this grid.
		gridContainer.removeAllViews();
		gridContainer.addView(gridView);
		// Refocuses after a redraw so highlight, focused candidate and key tips match the new
		// children.
		focusCandidate(focusIndex);
		updatePageText();
	}
	
    private void resetPages() {
		// Ensures the list exists; computePages rebuilds it in any case.
		if (pageIndexes == null) {
			pageIndexes = new ArrayList();
		} else if (pageIndexes.size() != 0 && getMeasuredWidth() > 0) {
			pageIndexes.clear();
		}
		computePages();
	}
    
	/**
	 * When candidate info prepared(or what have changed), count its width, set up the row and page rect info
	 */
	private void computePages() {
		if (pageIndexes == null) {
			pageIndexes = new ArrayList();
		} else {
			pageIndexes.clear();
		}
		int size = candidates.size();
		int row = 1;
		int	w = screenWidth;
		List page = new ArrayList(); 
		// rowMaxNumber must be set to a positive count first: zero throws on division, and the
		// default -1 makes itemWidth negative so every candidate lands on one page. Example:
		// screenWidth 1080 and rowMaxNumber 9 give itemWidth 120, so the 10th item pushes usedWidth to
		// 1200 > 1080 and starts a new row; with maxRowsPerPage 2 a page holds 18 items.
		int itemWidth = w / rowMaxNumber;
		// Save a list to the pageindexes;
		int usedWidth = 0;
		for (int i = 0; i < size; i ++) {
			usedWidth += itemWidth;
			// When a row overflows, the width count restarts with this item; if the page already
			// has maxRowsPerPage rows it is closed, and row goes to 0 then 1 for the new page's
			// first row.
			if (usedWidth > w) {
				usedWidth = itemWidth;
				if (row >= maxRowsPerPage) {
					pageIndexes.add(page);
					page = new ArrayList();
					row = 0;
				}
				row++;
			}
			page.add(new Integer(i));
			// The final, possibly partial, page is added after the last item; with no candidates
			// no page is added and pageCount becomes 0.
			if (i == size - 1) {
				pageIndexes.add(page);
			}
		}
		pageCount = pageIndexes.size();
	}
	
	/**
	 * Get the details of symbol list based on page index;
	 * 
	 * @param pageIndex Index of the page
	 * @return List CandidateInfo list of specified page
	 */
	private List getPageSymbols(int pageIndex) {
		// Returns null when there are no pages, which drawView treats as nothing to show; with no
		// page list at all the whole candidate list is returned.
		Logger.logWarning(TAG, getClass().getName() + "#getSymbols page = " + pageIndex);
		List list = new ArrayList();
		if (pageIndexes != null) {
			int size = pageIndexes.size();
			if (size == 0) {
				return null;
			} else if (pageIndex < 0) {
				pageIndex = size - 1;
			} else if (pageIndex >= size) {
				pageIndex = 0;
			} 
			List page = (List) pageIndexes.get(pageIndex);
			if (page != null) {
				int sz = page.size();
				for (int i = 0; i < sz; i++) {
					Integer r = (Integer) page.get(i);
					int index = r.intValue();
					// Indexes beyond the current candidate list are skipped, in case candidates
					// changed after the pages were computed.
					if (index < candidates.size()) {
						CandidateInfo candidate = (CandidateInfo) candidates.get(index);
						list.add(candidate);
					}
				}
			}
		} else {
			list = candidates;
		}
		return list;
	}
    
	public void setCallback(SymbolCallback callback) {
		this.callback = callback;
	}
	
	private void focusCandidate(int idx) {
		Logger.logWarning(TAG, getClass().getName() + "#fouceBtn index = " + idx);
		if (gridView == null) {
			return;
		}
		// Every child is unpressed and recolored; only the child at idx is pressed, given the
		// active color and read into focusedCandidate.
		prevFocusIndex = 0;
		View child;
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++) {
			child = gridView.getChildAt(i);
			child.setPressed(false);
			View v = child.findViewById(R.id.tv_symbol);
			if (v != null && v instanceof TextView) {
				((TextView)v).setTextColor(i == idx ? candidateActiveColor : candidateColor);
			}
			if (i == idx) {
				child.setPressed(true);
				Object tag = child.getTag();
				if (tag != null) {
					if (tag instanceof CandidateInfo) {
						focusedCandidate = (CandidateInfo) tag;
					} else if (tag instanceof String) {
						CandidateInfo info = new CandidateInfo();
						// String tags, set by drawView for "&nbsp;", get a fresh CandidateInfo
						// carrying that text.
						info.setInfo(0, 0, 0, 0, String.valueOf(tag));
						focusedCandidate = info;
					}
				}
			} else if (i == prevFocusIndex && focusIndex == -1) {
			}
		}
		// An out-of-range idx is still stored; focusedCandidate then keeps its previous value and
		// showKeyTips hides all tips.
		focusIndex = idx;
		showKeyTips(idx);
	}
	
	private void toggleLock() {
    	// Flips the flag and updates the footer icon to match.
    	locked = !locked;
    	setLocked(locked);
    }
    
    private void setLocked(boolean lock) {
    	locked = lock;
    	// lockIcon comes from onFinishInflate, so this must not run before inflation.
    	if (locked) {
			if (lockOnDrawable != null) {
				lockIcon.setImageDrawable(lockOnDrawable);
			}
		} else {
			if (lockOffDrawable != null) {
				lockIcon.setImageDrawable(lockOffDrawable);
			}
		}
    }
	
	private void updatePageText() {
		// Shows a 1-based page over the count, for example "2/5"; with no pages it shows "1/0".
		pageText = String.valueOf(pageIndex + 1) + "/" + pageCount;
		TextView tv = (TextView) findViewById(R.id.tv_page);
		tv.setText(pageText);
	}
	
	private void showBalloon(String txt, int x, boolean isDelay) {
		Logger.logWarning(TAG, getClass().getName() + "#showBalloon text = " + txt + " and delayedShow = " + isDelay);
		if (balloonHint == null) {
			return;
		}
		if (txt == null) {
			return;
		}
		balloonHint.resetState();
		balloonHint.setParentView(getRootView());
		Paint paint = new Paint();
		paint.setTextSize(balloonTextSize);
		// The balloon is sized to the text measured at the candidate font size.
		int txtWidth = (int)paint.measureText(txt);
		balloonHint.setContent(txt, balloonTextSize, false, balloonColor, txtWidth, txtWidth);
		int[] pos = new int[2];
		int[] ptPos = new int[2];
		getLocationOnScreen(pos);
		// Center the balloon above the touched item
		ptPos[0] = pos[0] + (x - (balloonHint.getWidth() - txtWidth) / 2);
		ptPos[1] = -balloonHint.getHeight();
        		
		// A 150 ms delay applies only when asked; the callers here pass false.
		long delayMillis = isDelay ? 150L : 0L;
		balloonHint.dismiss();
		if (!balloonHint.isShowing()) {
			balloonHint.showDelayed(delayMillis, ptPos);
		} else {
			balloonHint.updateDelayed(0L, ptPos, -1, -1);
		}
	}

	
	@Override
    protected void onFinishInflate() {
		// Finds the containers, wires the three footer buttons, draws the first page and attaches
		// a balloon to the root view.
		super.onFinishInflate();
		gridContainer = (ViewGroup)findViewById(R.id.lyt_sym_grid_panel);
		footerContainer = (ViewGroup)findViewById(R.id.lyt_symbol_footer);
		gridView = new SymbolGridView(this, context);
		
		lockIcon = (ImageView)findViewById(R.id.btn_sym_lock_icon);
		
		findViewById(R.id.btn_sym_back).setOnClickListener(this);
		findViewById(R.id.btn_sym_lock).setOnClickListener(this);
		findViewById(R.id.btn_sym_next_page).setOnClickListener(this);
		
		drawView();
		
		BalloonHint balloon = new BalloonHint(getContext(), getRootView(), 0);
		balloon.setParentView(getRootView());
		setBalloonHint(balloon);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		Logger.logWarning(TAG, getClass().getName() + "#dispatchTouchEvent event.action = " + me.getAction());
		if (lastTouchText == null) {
			lastTouchText = "";
		}
		int action = me.getAction();
		float x = me.getX();
		float y = me.getY();
		View child = null;
		// The touch point is tested against each grid child's bounds; the first hit that carries a
		// CandidateInfo supplies the balloon text and its left edge.
		int size = gridView.getChildCount();
		String text = null;
		int left = 0;
		for (int i = 0; i < size; i++) {
			child = gridView.getChildAt(i);
			int currLeft = child.getLeft();
			int currRight = child.getRight();
			int currTop = child.getTop();
			int currBottom = child.getBottom();
			
			if (currLeft <= x && x <= currRight && currTop <= y && y <= currBottom) {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				{
					moved = false;
					// The touched item's left edge is kept so a later move onto a different item
					// sets moved.
					touchDownX = currLeft;
				}
				break;
				case MotionEvent.ACTION_MOVE:
				{
					if (!moved) {
						if (touchDownX != currLeft) {
							moved = true;
						}
					}
				}
				break;
				case MotionEvent.ACTION_UP:
				{
        			// Lifting the finger over an item focuses it; the item's click (onClick) then
        			// types it, closing the panel unless locked.
        			focusIndex = i;
		    		focusCandidate(focusIndex);
				}
				break;
				default:
					break;				
				}
				// Items tagged with a String (the "&nbsp;" case) give no balloon text.
				Object tg = child.getTag();
				if (tg instanceof CandidateInfo) {
					CandidateInfo ti = (CandidateInfo) tg;
					if (ti != null) {
						text = ti.getBalloonText();
						left = child.getLeft();
						break;
					}
				}
			}
		}
		// Empty text means no item was hit; it keeps the comparisons below free of null.
		if (text == null) {
			text = "";
		}
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
			if (this.balloonHint != null) {
				balloonHint.dismiss();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// A blank-text item shows no balloon on touch down.
			if (!text.trim().equals("")) {
				showBalloon(text, left, false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// During a move the balloon is redrawn only when the finger reaches an item with
			// different text.
			if (!lastTouchText.equals(text)) {
				if (!text.equals("")) {
					showBalloon(text, left, false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (this.balloonHint != null) {
				// On release the balloon is dismissed without delay.
				balloonHint.dismissDelayed(0L);
			}
			break;
		default:
			if (this.balloonHint != null) {
				balloonHint.dismiss();
			}
			break;
		}
		// Remembered so the next move can tell whether the item under the finger changed.
		lastTouchText = text;
		
		// The event still goes to super, so item clicks reach onClick after the focus set above.
		return super.dispatchTouchEvent(me);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		System.out.println(getClass().getName() + "#onTouchEvent");
		return super.onTouchEvent(event);
	}
	
	private int touchDownX;
	private boolean moved;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Pages are rebuilt from screenWidth, not the new view width, then the current page is
		// redrawn.
		computePages();
		drawView();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// super measures the children first so both containers have measured heights to add.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    	// Height is the grid container plus the footer; the width is taken as given by the spec.
    	setMeasuredDimension(widthSpecSize, gridContainer.getMeasuredHeight() 
    			+ footerContainer.getMeasuredHeight());
    }

	public void setGBFocus(boolean focused) {
		gbFocus = focused;
	}

	public void setDataProvider(CandidateProvider provider) {
		dataProvider = provider;
	}

	public void setRowMaxNumber(int number) {
		// Must be positive before computePages runs: it is the divisor for the item width.
		rowMaxNumber = number;
	}
}
