/*
 * Lays out, draws and hit-tests a horizontal strip of candidate texts that sits inside a
 * HorizontalScrollView, with a separator line before the first candidate and after each one, and a
 * highlight behind the active candidate. Pages of candidates are pulled from a CandidateProvider
 * by turnNextPage and turnPrevPage, which force a measure so the strip's width and page-full state
 * are known at once. onDraw rebuilds candidateRects in list order, and touch hit-testing,
 * visibility checks and scrolling all read those rects, so they reflect the last draw.
 * showCandidates, reset and the scroll methods dereference the provider, container and scroller,
 * so setCandidateProvider, setContainer and setScroller must run first.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.skin.SkinManager;
import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * View for display candidate.
 */
public final class CandidateView extends View implements TouchHelper.Target {
	// Client set variables.
	private float candidateMargin;
	
	/**
	 * Popup that previews the pressed candidate's balloon text; touch up and cancel dismiss it.
	 */
	private BalloonHint balloonHint;
	/**
	 * Receives the candidate under the finger when a touch is lifted.
	 */
	private CandidateActionListener candInfoListener;

	/**
	 * Source of candidates; page turns move its cursor forwards or backwards.
	 */
	private CandidateProvider candidateProvider;

	/**
	 * Parent layout that is asked to relayout whenever the content or scroll position changes.
	 */
	private ViewGroup container;
	private HorizontalScrollView scroller;

	/**
	 * Time of the last programmatic scroll; both page-turn checks wait 200 ms after it.
	 */
	private long lastScrollTime;

	/**
	 * Gates the highlight and the active text color.
	 */
	private boolean candidateEnabled = true;

	// Store current active candidate index.
	private int activeIndex = 0;
	
	/**
	 * Scratch buffer for getLocationInWindow; screenLocation holds the computed balloon position.
	 */
	private int[] windowLocation = new int[2];
	private int[] screenLocation = new int[2];
	
	/**
	 * Schedules a delayed press for a candidate index and reports which index is currently
	 * touched.
	 */
	private TouchHelper touchHelper = new TouchHelper(this);
	
	/**
	 * "left" gives each slot at least sampleTextWidth; "left" and "normal-left" use the fixed
	 * margin, and any other value spreads the spare width evenly as margins.
	 */
	private String candidateMode = SettingsDefault.candidateMode;
	private float sampleTextWidth = 0.0f;
	
	int textSize = 0;
	
	// 1 after turning to the previous page, 0 after turning to the next page.
	private int turnDirection = 0;
	/**
	 * pageFullFlag tells whether the current page is wider than the viewport; savedPageFlag keeps
	 * it across a forward turn so turnPrevPage can restore it.
	 */
	private boolean savedPageFlag = false;
	private boolean pageFullFlag = false;
	/**
	 * Set in showCandidates; mirrors drawing, scrolling and page-turn checks.
	 */
	private boolean rightToLeft = false;

	// Cached variables.
	int totalTextWidth = 0;
	
	/**
	 * Makes the scroll usage event fire only once until syncScroller clears it.
	 */
	private boolean scrollHinted = false;
	/**
	 * Set in onDraw to the index just before the first candidate that runs past the viewport, or
	 * -1 if none does.
	 */
	private int lastVisibleIndex = 0;
	
	private int textColor;
	private int activeTextColor;

	private int balloonColor;

	private int separatorWidth;

	/**
	 * Starts as screen width minus the search icon width; onMeasure replaces it with the
	 * scroller's width.
	 */
	private int viewportWidth;
	
	// Safe variables.
	private List candidates;
	
	/**
	 * Shared for measuring and drawing; onDraw changes its color and alignment as it goes.
	 */
	private Paint textPaint = new Paint();
	
	private Paint.FontMetricsInt fontMetrics;
	private Drawable highlightDrawable;
	private RectF highlightRect;
	private int separatorColor;
	/**
	 * Hit rects rebuilt on each draw, index-aligned with candidates.
	 */
	private Vector candidateRects;
	
	public CandidateView(Context context) {
		this(context, null);
	}
	
	/**
	 * setTextSize must come before getFontMetricsInt and measureText, or the metrics and sample
	 * width would use the default size.
	 */
	public CandidateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		textPaint.setAntiAlias(true);
		candidateRects = new Vector();
		candidates = new ArrayList();
				
		Resources res = context.getResources();
		
		candidateMargin = res.getDimension(R.dimen.candidate_margin);
		
		this.highlightDrawable = SkinManager.getDrawable("candidate_hl_bg");
		
		textColor = SkinManager.getColor("candidate_color");
		activeTextColor = SkinManager.getColor("candidate_active_color");
		balloonColor = SkinManager.getColor("candidate_ballon_color");
		
		highlightRect = new RectF();
		
		DisplayMetrics dm = res.getDisplayMetrics();
		this.viewportWidth = dm.widthPixels
						- res.getDimensionPixelSize(R.dimen.searchiconwidth);
		
		textSize = res.getDimensionPixelSize(R.dimen.candidateTextSize);
		textPaint.setTextSize(textSize);
		fontMetrics = textPaint.getFontMetricsInt();
		
		separatorColor = SkinManager.getColor("candidate_separator_color");
		separatorWidth = res.getDimensionPixelSize(R.dimen.candidate_separator_width);
		
		// The sample width is truncated to whole pixels.
		this.sampleTextWidth = (int)textPaint.measureText("candidatevew");
	}
		
	/**
	 * Get Candidate Index by (x, y).
	 *
	 * @return	Candidate index. -1 if not found.
	 */
	
	private int findCandidateIndex(int x, int y) {
		// Returns the first rect that strictly contains the point. Otherwise it returns the rect
		// whose centre is nearest by squared distance, so -1 comes only when no rects exist. A
		// point exactly on an edge is not contained and falls to the nearest-centre rule.
		int retval = -1;
		float minDist = Float.MAX_VALUE;
		
		for (int i = 0; i < candidateRects.size(); i++) {
			RectF rect = (RectF)candidateRects.elementAt(i);
			
			if (rect.left < x && rect.right > x && rect.top < y
							&& rect.bottom > y) {
				retval = i;
				break;
			}
	
			float dx = (rect.left + rect.right) / 2.0f - x;
			float dy = (rect.top + rect.bottom) / 2.0f - y;
			float dist = dx * dx + dy * dy;
			if (dist < minDist) {
				retval = i;
				minDist = dist;
			}
		}
	
		return retval;
	}
	
	private void measureCandidates() {
		// 计算候选词的总宽度
		int size = this.candidates.size();
		// Zeroed first so the sum covers only the current list.
		this.totalTextWidth = 0;
		for (int i = 0; i < size; i++) {
			this.totalTextWidth = (int)(slotWidth(((CandidateInfo)this.candidates.get(i)).getText()) + this.totalTextWidth);
		}
	
		// Forced measure with zero-size UNSPECIFIED specs, so getMeasuredWidth reflects the new
		// content right away; turnNextPage and canScroll read it.
		this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}
	
	private boolean isCandidateVisible(int index) {
		// An index with no rect yet, for example before the first draw, counts as visible.
		boolean retval = true;
		
		if (index < candidateRects.size()) {
			RectF rect = (RectF)candidateRects.elementAt(index);
			Rect visibleRect = new Rect();
	
			getLocalVisibleRect(visibleRect);
	
			// Visible only when the whole rect lies inside the local visible rect.
			retval = visibleRect.contains((int)rect.left, (int)rect.top,
				(int)rect.right, (int)rect.bottom);
		}
	
		return retval;
	}
	
	/**
	 * Synchronize current scroller position & candidateview's position.
	 */
	private void syncScroller() {
		if (scroller != null) {
			scroller.computeScroll();
			
			if (rightToLeft) {
				// Returns to the start edge: 0 in left-to-right mode, or the far right in
				// right-to-left mode, where HorizontalScrollView clamps the target to its range.
				scroller.scrollTo(getMeasuredWidth(), getScrollY());
			} else {
				scroller.scrollTo(0, getScrollY());
			}
		}
		
		// Clearing this lets the next scroll away from the start report usage again.
		scrollHinted = false;
	}

	private void resetCandidates() {
		this.activeIndex = 0;
		this.candidates.clear();
	
		// Restores the minimum slot width used in "left" mode.
		this.sampleTextWidth = (int)textPaint.measureText("candidatevew");
	}

	/**
	 * Active cursor to right(next). Scrolling as necessary.
	 * 返回值表示是否还要继续消费 keyright 按键, 某些情况弹出下一页候选窗时不应该消费 keyright
	 */
	public boolean activeCursorRight() {
		// Returns true when the key was used by moving the cursor, or when nothing is left to the
		// right; returns false after a page turn.
		boolean retval = true;
		
		if (activeIndex < candidates.size() - 1) {
			activeIndex++;
			
			if (!isCandidateVisible(activeIndex)) {
				// scrollNextPage moves activeIndex to the candidate at the visible edge, so the
				// new index is put back.
				int temp = activeIndex;
				scrollNextPage();
				activeIndex = temp;
			}
			
			invalidate();
		} else {
			// At the last candidate of the page, the next page loads if the scroller allows it.
			if (canTurnNextPage()) {
				turnNextPage();
				retval = false;
			}
		}

		return retval;
	}

	/**
	 * Active cursor to left(prev).
	 */
	public boolean activeCursorLeft() {
		boolean retval = true;
		
		if (activeIndex > 0) {
			activeIndex--;
			
			if (!isCandidateVisible(activeIndex)) {
				// Kept for the same reason as in activeCursorRight.
				int temp = activeIndex;
				scrollBackToActive();
				activeIndex = temp;
			}
			
			invalidate();
		} else {
			if (this.canTurnPrevPage()) {
				turnPrevPage();
				retval = false;
			}
		}

		return retval;
	}

	/**
	 * Appends, or prepends when filling backwards, and returns true in every case, so the
	 * page-turn loops take every candidate the provider offers.
	 */
	public boolean addCandidateIfNeed(CandidateInfo info, boolean addAsNext) {
		if (addAsNext) {
			this.candidates.add(info);
		} else {
			this.candidates.add(0, info);
		}
		
		return true;
	}

	public boolean canScroll() {
		// Example: measured width 800, margin 10, separator 2 gives 787, which beats a 700 px
		// viewport, so the strip can scroll. With no GBIme instance the result is false.
		boolean bRet = false;
		if (GBIme.getInstance() != null) {
			Resources resources = GBIme.getInstance().getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			int screenViewportWidth = displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.searchiconwidth);
			float candidateWidth = (getMeasuredWidth()
						- candidateMargin
						- separatorWidth
						- 1.0f);
			if (candidateWidth > screenViewportWidth) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		return bRet; 
	}
	
	public boolean canTurnNextPage() {
		Rect visibleRect = new Rect();
		getLocalVisibleRect(visibleRect);

		int screenWidth = visibleRect.width();

		// Page turns wait 200 ms after the last scroll. More content lies to the right when
		// visible width plus scroll offset is still short of the measured width.
		// In right-to-left mode the next candidates lie to the left, before scroll offset 0.
		return System.currentTimeMillis() - this.lastScrollTime > 200L
						&& scroller != null
						&& (rightToLeft ? scroller.getScrollX() > 0
								: screenWidth + scroller.getScrollX() < getMeasuredWidth());
	}

	public boolean canTurnPrevPage() {
		Rect visibleRect = new Rect();
		getLocalVisibleRect(visibleRect);

		// Mirror of canTurnNextPage: in left-to-right mode earlier candidates lie left of scroll
		// 0; in right-to-left mode they lie past the right end.
		return System.currentTimeMillis() - this.lastScrollTime > 200L
						&& scroller != null && (rightToLeft
								? visibleRect.width() + scroller.getScrollX() < getMeasuredWidth()
								: scroller.getScrollX() > 0);
	}

	public CandidateInfo getActiveCandidate() {
		CandidateInfo retval = null;

		// Yields null on an empty page, where activeIndex is still 0.
		if (activeIndex > -1 && activeIndex < candidates.size()) {
			retval = (CandidateInfo)candidates.get(activeIndex);
		}

		return retval;
	}

	public int getActiveCandidateIndex() {
		return this.activeIndex;
	}

	public List getCandList() {
		// Returns the live list, so changes made through it change the view's content.
		return this.candidates;
	}

	public int getCandListSize() {
		return this.candidates.size();
	}

	public CandidateInfo getCandidateInfoById(int index) {
		return (CandidateInfo)candidates.get(index);
	}
	
	public float getCandidateMargin() {
		return this.candidateMargin;
	}
	
	public CandidateProvider getCandidateProvider() {
		return this.candidateProvider;
	}
	
	/**
	 * The index of last candidate visible.
	 */
	public int getLastIndex() {
		return lastVisibleIndex;
	}

	public boolean isRightLeft() {
		return this.rightToLeft;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		List tempCands = this.candidates;
		Vector tempRects = this.candidateRects;
		Paint tempTextPaint = this.textPaint;
		Paint.FontMetricsInt tempFont = this.fontMetrics;
		RectF tempRect = this.highlightRect;
		final int count = tempCands.size();
		// Sign of every horizontal step: +1 moves right, -1 moves left in right-to-left mode.
		final int dir = (rightToLeft) ? -1 : 1;
		
		if (count == 0) {
			return;
		}
		
		// Right alignment anchors text at its right end, so drawText at leftX grows leftward in
		// right-to-left mode.
		tempTextPaint.setTextAlign((rightToLeft) ? Paint.Align.RIGHT : Paint.Align.LEFT);
		
		tempTextPaint.setTextSize(this.textSize);

		float candMargin = this.candidateMargin;
		if (candidateMode.equals("left") || candidateMode.equals("normal-left")) {
			candMargin = this.candidateMargin;
		} else {
			// Centred mode shares the spare width as two margins per candidate. Integer arithmetic
			// drops the remainder: width 400, text 200, no padding, 3 candidates, separator 2
			// gives (400-200-8)/6 = 32.
			candMargin = (this.getMeasuredWidth() - totalTextWidth
							- this.getPaddingLeft() - this.getPaddingRight()
							- (count + 1) * this.separatorWidth)
							/ (count * 2);
		}
		
		final float candMargin2 = 2.0F * candMargin;
		
		final float startX = (rightToLeft) ?
						getMeasuredWidth()-getPaddingRight() : getPaddingLeft();
		// Baseline that centres the font's top-to-bottom box. Example: height 60, top -20, bottom
		// 5 gives (60-25)/2 + 20 = 37.
		int y = ((this.getMeasuredHeight() - (tempFont.bottom - tempFont.top)) / 2 - tempFont.top);

		// Draw dim lines seperate text
		tempTextPaint.setColor(this.separatorColor);
		canvas.drawLine(startX, 2, startX, this.getHeight() - 2,
						tempTextPaint);

		// Skips the leading separator.
		float leftX = startX + dir * separatorWidth;
		tempRects.clear();
		lastVisibleIndex = -1;
		// Re-read on every draw. The highlight and the active color appear while the engine composes
		// or associates (state type 1 or 2).
		this.candidateEnabled = InputEngine.getInputStateType() != 0;
		// Main candidates drawing loop.
		for(int i = 0; i < count; i++) {
			
			String text = ((CandidateInfo)tempCands.get(i)).getText();
			float textWidth = slotWidth(text);
		
			// Slot plus a margin on each side, the same per-candidate width onMeasure adds.
			float virtualWidth = textWidth + candMargin2;
	
			// Draw highlight rect if necessary.
			if (activeIndex == i && this.candidateEnabled) { // 候选框激活
				// In right-to-left mode the ends are swapped so the RectF keeps left below right.
				if (rightToLeft) {
					tempRect.set(leftX + dir * virtualWidth, this.getPaddingTop() + 1,
									leftX,
									this.getHeight() - this.getPaddingBottom() - 1);
				} else {
					tempRect.set(leftX, this.getPaddingTop() + 1,
									leftX + dir * virtualWidth,
									this.getHeight() - this.getPaddingBottom() - 1);
				}
				
				this.highlightDrawable.setBounds((int)tempRect.left,
								(int)tempRect.top, (int)tempRect.right,
								(int)tempRect.bottom);
				this.highlightDrawable.draw(canvas);
			}
			
			// Hit rects span the font's vertical extent around the baseline rather than the full
			// height; touches above or below fall to the nearest-centre rule.
			RectF candRect = RectPool.obtain();
			if (rightToLeft) {
				candRect.set(leftX + dir * virtualWidth, tempFont.top + y, leftX,
								tempFont.bottom + y);
			} else {
				candRect.set(leftX, tempFont.top + y, leftX + dir
								* virtualWidth, tempFont.bottom + y);
			}
			
			tempRects.add(candRect);
	
			// Text starts one margin into the slot and the cursor then moves past the text and the
			// trailing margin.
			leftX += dir * candMargin;
	
			// Draw the text.
			if (activeIndex == i && this.candidateEnabled) { // 候选框激活
				tempTextPaint.setColor(this.activeTextColor);
			} else { // 候选框不激活
				tempTextPaint.setColor(this.textColor);
			}
	
			canvas.drawText(text, leftX, y, this.textPaint);
	
			leftX += dir * (candMargin + textWidth);
	
			// Draw dim lines seperate next text
			tempTextPaint.setColor(this.separatorColor);
			canvas.drawLine(leftX, this.getPaddingTop() + 2, leftX,
							this.getHeight() - this.getPaddingBottom() - 2,
							this.textPaint);
	
			leftX += dir * separatorWidth;
	
			// Records the candidate before the first one whose end passes the viewport width plus
			// margin, separator and 1 px. Example: viewport 300, margin 10, separator 2 gives 313;
			// if the cursor reaches 330 after candidate 4, lastVisibleIndex is 3.
			if (lastVisibleIndex == -1) {
				if (rightToLeft) {
					if (leftX < 0 || leftX < 
									startX - viewportWidth - candMargin - separatorWidth - 1.0f) {
						lastVisibleIndex = i - 1;
					}
				} else {
					if (leftX > this.viewportWidth + candMargin + separatorWidth + 1.0f
									|| leftX < 0) {
						lastVisibleIndex = i - 1;
					}
				}
			}
		}
		
		// Report scroll usage once.
		if (!scrollHinted && scroller != null) {
			// Usage counts once the strip is more than 50 px from its start edge; in right-to-left
			// mode that edge is measured width minus viewport width. State type 2 records an
			// association scroll.
			int x = scroller.getScrollX();
			boolean needHint;
			
			if (rightToLeft) {
				needHint = x < getMeasuredWidth() - viewportWidth - 50;
			} else {
				needHint = x > 50;
			}
			
			if (needHint) {
				scrollHinted = true;
				if (InputEngine.getInputStateType() == 2) {
					// 联想时滑动候选
					UsageTracker.recordEvent("scroll_association");
				} else {
					// 普通滑动候选
					UsageTracker.recordEvent("scroll_candidates");
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logger.logWarning("CandidateInfoView", "candidate onMeasure");

		// Content width must match the spacing onDraw uses, with a separator before the first
		// candidate and after each. Example: text 120, margin 10, 3 candidates, separator 2 gives
		// 120+60+8 = 188. The view is never narrower than the scroller.
		int contentWidth = (int)(this.totalTextWidth
						+ this.candidateMargin * 2.0F * this.candidates.size() + this.separatorWidth * (this.candidates.size() + 1));
	
		// Without a scroller the spec size is the minimum width; it is 0 for the UNSPECIFIED spec
		// from measureCandidates.
		int minWidth = MeasureSpec.getSize(widthMeasureSpec);
	
		if (scroller != null) {
			minWidth = scroller.getWidth();
			this.viewportWidth = minWidth;
		}
	
		this.setMeasuredDimension(Math.max(contentWidth, minWidth),
						MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// A new size returns the scroller to the start edge.
		syncScroller();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int currX = (int)event.getX();
		int currY = (int)event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Press activates the candidate and schedules its press callback after 150 ms.
				int index = findCandidateIndex(currX, currY);
				if (index >= 0 && index < candidates.size()) {
					this.activeIndex = index;
					this.touchHelper.schedule(150L, index);
					invalidate();
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				this.touchHelper.cancel();
				balloonHint.dismiss();
				break;
				
			case MotionEvent.ACTION_UP:
				// Lifting chooses the candidate nearest the lift point, which can differ from the
				// one pressed down.
				index = findCandidateIndex(currX, currY);
				if (index >= 0 && index < candidates.size()) {
					CandidateInfo candInfo = (CandidateInfo)candidates.get(index);
					candInfoListener.onChooseCandInfo(candInfo, this);
				}
	
				this.touchHelper.cancel();
				balloonHint.dismissDelayed(0L);
				break;
	
			case MotionEvent.ACTION_MOVE:
				index = findCandidateIndex(currX, currY);
				// The press is rescheduled only when the finger reaches a different candidate, so
				// small moves don't restart the 150 ms delay.
				if (index >= 0 && index < candidates.size()
								&& index != this.touchHelper.getTouchedIndex()) {
					this.activeIndex = index;
					this.touchHelper.schedule(150L, index);
					invalidate();
				}
				break;
			default:
				break;
		}

		// Consumes every event so later moves and the lift reach this view.
		return true;
	}
	
	/**
	 * Width of a candidate's text slot: the text's width, and in "left" mode at least the fixed
	 * sample width, so measuring and drawing agree.
	 */
	private float slotWidth(String text) {
		float w = textPaint.measureText(text);
		return candidateMode.equals("left") ? Math.max(sampleTextWidth, w) : w;
	}

	/**
	 * Shows the balloon with the pressed candidate's text, centred over it above the strip.
	 */
	public void onCandidatePressed(int index) {
		// Rects come from the last draw, so an index past them has no position to show.
		if (balloonHint == null || index < 0 || index >= candidates.size()
						|| index >= candidateRects.size()) {
			return;
		}
		String text = ((CandidateInfo)candidates.get(index)).getBalloonText();
		RectF rect = (RectF)candidateRects.elementAt(index);
		int w = (int)textPaint.measureText(text);
		balloonHint.resetState();
		balloonHint.setContent(text, textSize, false, balloonColor, w, textSize);
		getLocationInWindow(windowLocation);
		// Window x of the view plus the rect's centre, less half the balloon width; the y places
		// the balloon just above the strip.
		screenLocation[0] = windowLocation[0] + (int)rect.centerX() - balloonHint.getWidth() / 2;
		screenLocation[1] = windowLocation[1] - balloonHint.getHeight();
		// A showing balloon is moved and resized in place instead of shown again.
		if (balloonHint.isShowing()) {
			balloonHint.updateDelayed(0L, screenLocation, balloonHint.getWidth(), balloonHint.getHeight());
		} else {
			balloonHint.showDelayed(0L, screenLocation);
		}
	}

	/**
	 * Clears the page and state, then measures and asks both this view and the container for
	 * layout so the empty strip takes effect.
	 */
	public void reset() {
		Logger.logWarning("CandidateInfoView", "candidate view reset");

		resetCandidates();
		this.lastVisibleIndex = -1;
		this.savedPageFlag = false;
		this.pageFullFlag = false;
		// recalculate candidate.
		measureCandidates();
		// 重绘列表候选
		invalidate();
		requestLayout();
		container.requestLayout();
	}

	public void scrollNextPage() {
		
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		
		// Picks the candidate at the end edge of the visible area (the right edge, or the left one
		// in right-to-left mode) and scrolls it to the start edge, so a partly visible candidate
		// becomes the first one shown.
		int x = rightToLeft ? scroller.getScrollX() : scroller.getScrollX() + rect.width();
		
		// Probes at half height so the point lies within the candidate rects' vertical band.
		int i = findCandidateIndex(x, getHeight() / 2);
		
		if (i >= 0 && i < candidates.size()) {
			activeIndex = i;
		}

		// Uses activeIndex as it stands when no candidate is found.
		RectF f = (RectF)this.candidateRects.elementAt(activeIndex);
		// In right-to-left mode the rect's right edge is placed at the visible right edge.
		scroller.smoothScrollTo(rightToLeft ? (int)f.right - rect.width() : (int)f.left, 0);
				
		invalidate();
		container.requestLayout();
		// Blocks page turns for the next 200 ms.
		this.lastScrollTime = System.currentTimeMillis();
	}

	public void scrollPrevPage() {
		Rect rect = new Rect();
		this.getLocalVisibleRect(rect);
		int visibleWidth = rect.width();

		// One visible width back from the start edge (mirrored in right-to-left mode).
		int x = rightToLeft ? this.scroller.getScrollX() + 2 * visibleWidth : this.scroller.getScrollX() - visibleWidth;
		int i = findCandidateIndex(x, this.getHeight() / 2);
		if ((i >= 0) && (i < this.candidates.size())) {
			this.activeIndex = i;
		}

		RectF target = (RectF)this.candidateRects.elementAt(this.activeIndex);
		// Aligns the found candidate's start edge with the start of the visible area.
		this.scroller.smoothScrollTo(rightToLeft ? (int)target.right - visibleWidth : (int)target.left, 0);

		this.invalidate();
		this.container.requestLayout();

		this.lastScrollTime = System.currentTimeMillis();
	}
	
	public void scrollBackToActive() {
		Rect rect = new Rect();
		this.getLocalVisibleRect(rect);
		int visibleWidth = rect.width();

		// With no valid active candidate the strip scrolls one visible width back from where it
		// is.
		int targetRight = this.scroller.getScrollX();

		if (this.activeIndex >= 0 && this.activeIndex < this.candidates.size()) { // 表示能够取到一个候选窗
			RectF activeRect = (RectF) (this.candidateRects.elementAt(this.activeIndex));
			targetRight = (int)activeRect.right;
		}

		// Scrolls so the active candidate's right edge meets the right edge of the visible area.
		// Example: right 500, width 300 gives scroll 200. In right-to-left mode its left edge
		// meets the left edge instead.
		if (rightToLeft && this.activeIndex >= 0 && this.activeIndex < this.candidateRects.size()) {
			targetRight = (int)((RectF)this.candidateRects.elementAt(this.activeIndex)).left + visibleWidth;
		}
		scroller.smoothScrollTo(targetRight - visibleWidth, 0);

		this.invalidate();
		this.container.requestLayout();

		this.lastScrollTime = System.currentTimeMillis();
	}
	
	public void setActiveCandidate(int i) {
		// Out-of-range indexes are ignored. A hidden candidate past index 1 triggers
		// scrollNextPage with the index restored; otherwise the strip returns to its start edge.
		if (i > -1 && i < candidates.size()) {
			activeIndex = i;
			
			if (!isCandidateVisible(i)) {
				if (i > 1) {
					scrollNextPage();
					activeIndex = i;
				} else {
					syncScroller();
				}
			}
		}
	}
	
	public void setBalloonHint(BalloonHint hint) {
		this.balloonHint = hint;
	}
	
	public void setCandidateMargin(float value) {
		this.candidateMargin = value;
	}
	
	public void setCandidateProvider(CandidateProvider candidateProvider) {
		this.candidateProvider = candidateProvider;
	}
	
	public void setContainer(ViewGroup layout) {
		this.container = layout;
	}

	public void setOnCandInfoActionListener(CandidateActionListener listener) {
		this.candInfoListener = listener;
	}

	public void setScroller(HorizontalScrollView scroller) {
		this.scroller = scroller;
	}

	public void showCandidates() {
		// Starts as a forward turn with no page-full state, then decides direction from the
		// current language and setting.
		this.turnDirection = 0;
		this.savedPageFlag = false;
		this.pageFullFlag = false;
		this.rightToLeft = (KeyboardSwitcher.getCurrentLang().isRightToLeft() &&
						Settings.isCandidatesR2LAr());

		// The provider is reset before the first page; with nothing to show, the strip is emptied
		// instead.
		this.candidateProvider.init();
		if (this.candidateProvider.hasNextCandidateInfo()) {
			turnNextPage();
		} else {
			reset();
		}
	}
	
	public void turnNextPage() {
		// The previous turn went backwards: skip the provider past the current page first.
		if (turnDirection == 1) {
			// Advances the provider size-1 times; after a backward turn over 5 candidates, it
			// steps 4.
			for (int i = 1; i < getCandListSize(); i++) {
				candidateProvider.getNextCandidateInfo();
			}
		}
		
		// Keeps the current page's full state for turnPrevPage to restore.
		savedPageFlag = pageFullFlag;

		resetCandidates();
		
		while (candidateProvider.hasNextCandidateInfo()) {
			if (!addCandidateIfNeed(candidateProvider.getNextCandidateInfo(), true)) {
				// On a refused candidate, the page is marked full, laid out, and the provider
				// cursor steps back one so that candidate starts the next page.
				pageFullFlag = true;

				// recalculate candidate.
				measureCandidates();
				invalidate(); // 重绘
				requestLayout();
				container.requestLayout();
				candidateProvider.setCurrCandidateIndex(candidateProvider.getCurrCandidateIndex() - 1);
				turnDirection = 0;
				return;
			}
		}

		// recalculate candidate.
		measureCandidates();
		// Must follow the forced measure so the width reflects the new page.
		pageFullFlag = (getMeasuredWidth() > viewportWidth);

		// 重绘
		this.invalidate();
		requestLayout();
		container.requestLayout();
		// Zero marks the last turn as forward for the next turnPrevPage.
		turnDirection = 0;
	}
	
	public void turnPrevPage() {
		// The previous turn went forwards: rewind the provider past the current page first.
		if (turnDirection == 0) {
			// Rewinds the provider size-1 times past the page just shown.
			for (int i = 1; i < getCandListSize(); i++) {
				candidateProvider.getPrevCandidateInfo();
			}
		}

		pageFullFlag = savedPageFlag;
		resetCandidates();
		
		while (candidateProvider.hasPrevCandidateInfo()) {
			// Prepends so the list stays in display order while the provider is walked backwards.
			if (!addCandidateIfNeed(candidateProvider.getPrevCandidateInfo(), false)) {
				savedPageFlag = true;

				// recalculate candidate.
				measureCandidates();
				// 重绘
				this.invalidate();
				requestLayout();
				container.requestLayout();
				// Steps the cursor forward one so the refused candidate is not skipped.
				candidateProvider.setCurrCandidateIndex(candidateProvider.getCurrCandidateIndex() + 1);
				turnDirection = 1;
				return;
			}
		}

		// The provider ran out going backwards, so no earlier page is full.
		savedPageFlag = false;

		// recalculate candidate.
		measureCandidates();
		// 重绘
		this.invalidate();
		requestLayout();
		container.requestLayout();
		// One marks the last turn as backward for the next turnNextPage.
		turnDirection = 1;
	}
}
