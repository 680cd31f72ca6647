/*
 * Draws the expanded candidate list as rows of equal-width cells, tracks the active candidate and
 * turns touch and cursor input into a chosen candidate. showCandidates and showAllCandidate pull
 * entries from the CandidateProvider through turnNextPage and turnPrevPage into candidates. onDraw
 * lays the entries out and refills cellRects with one rectangle per candidate, in the same order,
 * which indexAt and onCandidatePressed then read. onTouchEvent moves activeIndex, schedules the
 * TouchHelper and hands the lifted candidate to the CandidateActionListener. pageDirection records
 * which way the provider was last walked, so a turn the other way first skips across the entries
 * already shown.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.skin.SkinManager;
import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class CandidateViewExtend extends View implements TouchHelper.Target
{

    private CandidateActionListener candActionListener;

    /**
     * Gates both the highlight background and the active text colour in onDraw.
     */
    private boolean highlightActive = true;

    /**
     * -1 means no candidate is active; getActiveCandidate then returns null.
     */
    private int activeIndex = -1;

    private Drawable highlightDrawable;

    /**
     * Rebuilt on every onDraw; element i is the cell of candidates element i, so it is only valid
     * after a draw.
     */
    private Vector cellRects;

    private Paint textPaint;

    private int[] screenLocation = new int[2];

    private int[] windowLocation = new int[2];

    TouchHelper touchHelper = new TouchHelper(this);

    /**
     * candidates holds every entry shown, pageCandidates the page being filled, and pageHistory
     * each page list that initData creates.
     */
    private List candidates;
    private List pageCandidates;
    private List pageHistory;

    private CandidateProvider candidateProvider;
    private float cellMargin;

    /**
     * Subtracted from the first row's vertical position, shifting all rows up.
     */
    private float pageOffset = 0.0F;

    private BalloonHint balloonHint;

    private String alignment = "left";

    /**
     * Width of a fixed sample string, used only to derive columnCount.
     */
    private float sampleWidth = 0.0F;
    private int columnCount = 0;
    private float rowPosition = 0.0F;
    int textSize = 0;
    private float rowHeight = 0.0F;
    /**
     * 0 after showing or a forward turn, 1 after a backward turn; read by the turn methods to
     * re-align the provider.
     */
    private int pageDirection = 0;
    private boolean hasPrevPage = false;
    private boolean hasNextPage = false;
    private boolean rightToLeft = false;

    private int textColor;
    private int activeTextColor;
    private int balloonColor;

    private Paint.FontMetricsInt fontMetrics;
    private Drawable leftArrow;
    private Drawable rightArrow;
    private RectF rectScratch;
    private int arrowHeight;
    private int arrowWidth;
    private int contentWidth;
    private int separatorColor;
    private int cellPadding;

    public CandidateViewExtend(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        cellRects = new Vector();
        pageCandidates = new ArrayList();
        pageHistory = new ArrayList();
        candidates = new ArrayList();

        Resources res = context.getResources();

        cellMargin = res.getDimension(R.dimen.cand_cell_margin);
        rowHeight = res.getDimension(R.dimen.cand_row_height);

        highlightDrawable = SkinManager.getDrawable("candidate_hl_bg");

        textColor = SkinManager.getColor("candidate_color");
        activeTextColor = SkinManager.getColor("candidate_active_color");
        balloonColor = SkinManager.getColor("candidate_ballon_color");
        leftArrow = res.getDrawable(R.drawable.prev);
        rightArrow = res.getDrawable(R.drawable.next);
        arrowHeight = leftArrow.getIntrinsicHeight();
        arrowWidth = rightArrow.getIntrinsicWidth();
        rectScratch = new RectF();

        contentWidth = res.getDisplayMetrics().widthPixels;
        textSize = res.getDimensionPixelSize(R.dimen.candidate_text_size);
        textPaint.setTextSize(textSize);
        fontMetrics = textPaint.getFontMetricsInt();

        separatorColor = SkinManager.getColor("candidate_separator_color");

        cellPadding = res.getDimensionPixelSize(R.dimen.cand_cell_padding);

        // Columns come from the sample width plus padding, e.g. 1080 px wide with a 200 px sample
        // and 16 px padding gives round(1080 / 216) = 5 columns.
        String maxStr = "candidatevw";
        sampleWidth = (int)textPaint.measureText(maxStr);
        columnCount = Math.round(contentWidth / (sampleWidth + cellPadding));
    }

    // Returns the cell containing the point, or else the cell whose centre is nearest to it.
    private int indexAt(int x, int y) { int closestIndex = -1;

        float dist = Float.MAX_VALUE;
        RectF rf;
        for (int i = 0; i < this.cellRects.size(); i++)
        {
            rf = (RectF)this.cellRects.elementAt(i);
            // Strict comparisons, so a point on a cell edge is resolved by the nearest-centre
            // rule; -1 comes back only when cellRects is empty.
            if ((rf.left < x) && (rf.right > x) && (rf.top < y) && (rf.bottom > y))
            {
                return i;
            }float dx = (rf.left + rf.right) / 2.0F - x;
            float dy = (rf.top + rf.bottom) / 2.0F - y;
            // Squared distances are compared, which picks the same cell as true distances without
            // a square root.
            if (dx * dx + dy * dy < dist)
            {
                closestIndex = i;
                dist = dx * dx + dy * dy;
            }
        }
        return closestIndex;
    }

    /**
     * Returns false only when the cursor was already at the end and a page turn happened; it
     * returns true after a move and also when nothing could change.
     */
    public boolean activeCursorRight() {
        boolean flag = true;

        if (this.activeIndex < this.candidates.size() - 1) {
            this.activeIndex += 1;
            invalidate();
        } else if (canTurnNextPage()) {
            turnNextPage();
            flag = false;
        }
        return flag;
    }

    public boolean activeCursorLeft() {
        boolean flag = true;

        if (this.activeIndex > 0) {
            this.activeIndex -= 1;
            invalidate();
        } else if (canTurnPrevPage()) {
            turnPrevPage();
            flag = false;
        }
        return flag;
    }

    /**
     * Always returns true, so the page-fill loops in turnNextPage and turnPrevPage run until the
     * provider runs out.
     */
    public boolean addCandidateIfNeed(CandidateInfo info, boolean addAsNext) {
        if (addAsNext) {
            this.pageCandidates.add(info);
            this.candidates.add(info);
        } else {
            this.pageCandidates.add(0, info);
            this.candidates.add(0, info);
        }

        return true;
    }

    public boolean canTurnNextPage() { return this.hasNextPage; }

    public boolean canTurnPrevPage() {
        return this.hasPrevPage;
    }

    public CandidateInfo getActiveCandidate() {
        CandidateInfo ci = null;

        if ((this.activeIndex > -1) && (this.activeIndex < this.candidates.size())) {
            ci = (CandidateInfo)this.candidates.get(this.activeIndex);
        }

        return ci;
    }

    public List getCandList() {
        return this.candidates;
    }

    public int getCandListSize() { return this.candidates.size();
    }

    public CandidateInfo getCandidateInfoById(int id) {
        return (CandidateInfo)this.candidates.get(id);
    }

    public float getCandidateMargin() { return this.cellMargin;
    }

    public CandidateProvider getCandidateProvider() {
        return this.candidateProvider;
    }

    /**
     * Starts an empty page and records it in pageHistory, but leaves candidates untouched.
     * columnCount is recomputed here with integer division, unlike the constructor's rounding:
     * 1080 / (int)(200 + 16) = 5, while 1000 / 216 gives 4 here and round(4.63) = 5 there.
     */
    public void initData() {
        this.pageCandidates = new ArrayList();
        this.pageHistory.add(this.pageCandidates);
        this.pageOffset = 0.0F;
        this.rowPosition = 0.0F;
        String maxStr = "candidatevw";
        this.sampleWidth = (int)this.textPaint.measureText(maxStr);
        this.columnCount = (this.contentWidth / (int)(this.sampleWidth + this.cellPadding));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List infos = this.candidates;
        Vector cRects = this.cellRects;
        Paint textP = this.textPaint;
        Paint.FontMetricsInt fontM = this.fontMetrics;
        RectF rF = this.rectScratch;
        int xDirection = 1;
        float lastPosX = 0.0F;
        float currPosX = 0.0F;
        float currPosY = 0.0F;

        int size = infos.size();
        if (this.rightToLeft) xDirection = -1;
        // cellWidth comes from integer division and quantum keeps the leftover pixels, e.g. 1080
        // px over 7 columns gives 154 px cells and a quantum of 2.
        float cellWidth = this.contentWidth / this.columnCount;
        int quantum = this.contentWidth % this.columnCount;
        if (size == 0) {
            return;
        }
        textP.setTextAlign(this.rightToLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        textP.setTextSize(this.textSize);
        int candHeight = getMeasuredHeight();
        // Each row is a fixed share of the view height: a fifth in portrait, a quarter otherwise.
        this.rowHeight = (candHeight / (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 5 : 4));

        lastPosX = this.rightToLeft ? getMeasuredWidth() - getPaddingRight() : getPaddingLeft();
        // Centres the font height within the first row, then shifts by pageOffset; fontM.top is
        // negative, so subtracting it moves the baseline down to the text.
        currPosY = (this.rowHeight - (fontM.bottom - fontM.top)) / 2.0F - this.pageOffset;
        float baseline = currPosY - fontM.top;
        cRects.clear();

        for (int i = 0; i < size; i++) {
            textP.setTextSize(this.textSize);
            String text = ((CandidateInfo)infos.get(i)).getText();
            float candidateOriWidth = textP.measureText(text);
            float candidateWidth = candidateOriWidth + this.cellPadding * 2.0F;
            float nextCandidateTotalWidth = 0.0F;
            Logger.logObject(this, "mContentWidth: " + this.contentWidth + "; cellWidth: " + cellWidth);
            Logger.logObject(this, "candidateWidth: " + candidateOriWidth);
            if (i < size - 1) {
                nextCandidateTotalWidth = textP.measureText(((CandidateInfo)infos.get(i + 1)).getText()) + this.cellPadding * 2.0F;
            }
            Logger.logObject(this, "nextItemTotalWidth: " + nextCandidateTotalWidth);

            // shrink text that is wider than the whole row
            if (candidateWidth >= this.contentWidth) {
                // Text wider than the whole row is shrunk 0.2 px at a time until it fits; the size
                // is restored at the start of the next candidate.
                for (; textP.measureText(text) >= this.contentWidth; textP.setTextSize(textP.getTextSize() - 0.2F));
                candidateOriWidth = textP.measureText(text);
                candidateWidth = this.cellPadding * 2.0F + candidateOriWidth;
            }
            // Widths are rounded up to whole cells: with 216 px cells, 182 px takes one cell (216)
            // and 300 px takes two (432).
            float cellSpan = (float)Math.ceil(candidateWidth / cellWidth);
            candidateWidth = cellWidth * cellSpan;
            currPosX = lastPosX + xDirection * candidateWidth;
            // When the next candidate would not fit after this one, this cell is widened by one
            // cell so the row ends flush. Example: 1080 px wide, 216 px cells, lastPosX 648, this
            // cell 216 gives currPosX 864; a 300 px next item overflows, so the cell grows to 432
            // and the row ends at 1080. currPosX still holds the unwidened end.
            boolean isUpToEndCand = (this.contentWidth - candidateWidth <= nextCandidateTotalWidth) || (currPosX + nextCandidateTotalWidth > this.contentWidth);
            boolean isNeedExtCand = quantum + currPosX < this.contentWidth;


            if ((isUpToEndCand) && (isNeedExtCand)) {
                candidateWidth += cellWidth;
            }

            // the cell does not fit: start a new row
            if ((currPosX < getPaddingLeft() - 5) || (currPosX > this.contentWidth + 5))
            {
                this.leftArrow.setBounds(getPaddingLeft(), (int)(baseline + fontM.bottom + currPosY + pageOffset), this.contentWidth, (int)(baseline + fontM.bottom + currPosY + this.pageOffset + this.arrowHeight));
                this.leftArrow.draw(canvas);
                baseline += this.rowHeight;
                currPosX = (lastPosX = rightToLeft ? getMeasuredWidth() - getPaddingRight() : getPaddingLeft());
                currPosX += candidateWidth * xDirection;
            }

            // The highlight is drawn before the text so the text stays on top; its horizontal
            // edges are inset by arrowWidth from the cell.
            if ((this.activeIndex == i) && (this.highlightActive))
            {
                if (this.rightToLeft) {
                    rF.set((lastPosX + (candidateWidth - this.arrowWidth) * xDirection), baseline + fontM.ascent - currPosY, (lastPosX - this.arrowWidth - this.pageOffset), baseline + fontM.descent + currPosY);
                }
                else {
                    rF.set(this.arrowWidth + lastPosX + 1.0F, baseline + fontM.ascent - currPosY, (lastPosX + (candidateWidth - this.arrowWidth) * xDirection), baseline + fontM.descent + currPosY);
                }


                this.highlightDrawable.setBounds((int)rF.left, (int)rF.top, (int)rF.right, (int)rF.bottom);
                this.highlightDrawable.draw(canvas);
            }

            // The cell rectangle spans the full font height and is stored at the same index as its
            // candidate, for hit-testing and balloon placement.
            RectF rectF = RectPool.obtain();

            if (this.rightToLeft) {
                rectF.set(lastPosX + candidateWidth * xDirection, baseline + fontM.top, lastPosX, baseline + fontM.bottom);
            } else {
                rectF.set(lastPosX, baseline + fontM.top, lastPosX + candidateWidth * xDirection, baseline + fontM.bottom);
            }

            cRects.add(rectF);

            if ((this.activeIndex == i) && (this.highlightActive)) textP.setColor(this.activeTextColor); else {
                textP.setColor(this.textColor);
            }

            // Centres the text in its cell: half of the spare width, applied in the layout
            // direction.
            float offset = (candidateWidth - candidateOriWidth) / 2.0F;
            canvas.drawText(text, lastPosX + offset * xDirection, baseline, this.textPaint);
            lastPosX += candidateWidth * xDirection;
            // A divider is drawn just past the cell's trailing edge.
            this.rightArrow.setBounds((int)lastPosX, (int)(baseline + fontM.top - currPosY), (int)lastPosX + this.arrowWidth, (int)(baseline + fontM.bottom + currPosY));
            this.rightArrow.draw(canvas);
            // row is full or this was the last candidate: close the row
            if ((lastPosX < getPaddingLeft() + 5) || (lastPosX >= this.contentWidth - 5) || (i == size - 1))
            {
                this.leftArrow.setBounds(getPaddingLeft(), (int)(baseline + fontM.bottom + currPosY + pageOffset), this.contentWidth, (int)(baseline + fontM.bottom + currPosY + this.pageOffset + this.arrowHeight));
                this.leftArrow.draw(canvas);
                baseline += this.rowHeight;
                currPosX = (lastPosX = rightToLeft ? getMeasuredWidth() - getPaddingRight() : getPaddingLeft());
                currPosX += candidateWidth * xDirection;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the keyboard view's measured height, ignoring the height spec, so this
        // view takes the keyboard's place exactly.
        setMeasuredDimension(widthSize, GBIme.getInstance().getKeyboardView().getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Logger.logWarning("CandidateInfoView", "candidate on size changed w:" + w + " h:" + h +" oldw: "+oldw+" oldh: "+oldh+"padding: "+super.getPaddingLeft());
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int x = (int)me.getX();
        int y = (int)me.getY();
        int index;
        CandidateInfo ci;
        // candActionListener and balloonHint are dereferenced on ACTION_UP and ACTION_CANCEL, so
        // both must be set before the first touch.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                index = indexAt(x, y);
                // Press activates the cell under the finger and schedules the TouchHelper after
                // 150 ms.
                if ((index >= 0) && (index < this.candidates.size())) {
                    this.activeIndex = index;
                    this.touchHelper.schedule(150L, index);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                index = indexAt(x, y);
                if ((index >= 0) && (index < this.candidates.size())) {
                    ci = (CandidateInfo)this.candidates.get(index);
                    // Lift picks the candidate under the finger, even if it differs from the one
                    // pressed, then removes the pending TouchHelper task and the balloon.
                    this.candActionListener.onChooseCandInfo(ci, this);
                    GBIme.getInstance().restoreCandidates();
                }
                this.touchHelper.cancel();
                this.balloonHint.dismissDelayed(0L);
                break;
            case MotionEvent.ACTION_MOVE:
                index = indexAt(x, y);
                // Reschedules only on entering a different cell, so holding still does not restart
                // the 150 ms delay.
                if ((index >= 0) && (index < this.candidates.size()) && (index != this.touchHelper.getTouchedIndex())) {
                    this.activeIndex = index;
                    this.touchHelper.schedule(150L, index);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touchHelper.cancel();
                this.balloonHint.dismiss();
        }

        // Every event is consumed, so touches never pass through to views behind.
        return true;
    }

    /**
     * Shows the balloon with the pressed candidate's text, centred over its cell.
     */
    public void onCandidatePressed(int index) {
        // Requires a balloon and an index valid in both lists, so it does nothing before the first
        // draw has filled cellRects.
        if (this.balloonHint == null || index < 0 || index >= this.candidates.size()
                || index >= this.cellRects.size()) {
            return;
        }
        String text = ((CandidateInfo)this.candidates.get(index)).getBalloonText();
        RectF rect = (RectF)this.cellRects.elementAt(index);
        int w = (int)this.textPaint.measureText(text);
        this.balloonHint.resetState();
        this.balloonHint.setContent(text, this.textSize, false, this.balloonColor, w, this.textSize);
        getLocationInWindow(this.windowLocation);
        // The balloon is centred over the cell and sits on its top edge: a cell centred at x 300
        // with a 120 px balloon gives x 240 in window coordinates.
        this.screenLocation[0] = this.windowLocation[0] + (int)rect.centerX() - this.balloonHint.getWidth() / 2;
        this.screenLocation[1] = this.windowLocation[1] + (int)rect.top - this.balloonHint.getHeight();
        if (this.balloonHint.isShowing()) {
            this.balloonHint.updateDelayed(0L, this.screenLocation, this.balloonHint.getWidth(), this.balloonHint.getHeight());
        } else {
            this.balloonHint.showDelayed(0L, this.screenLocation);
        }
    }

    /**
     * initData adds a fresh page to pageHistory and the clear then drops it, leaving
     * pageCandidates as an empty list that is in no history.
     */
    public void reset()
    {
        this.activeIndex = -1;
        initData();
        this.pageHistory.clear();
        this.candidates.clear();
        this.cellRects.clear();
        this.hasPrevPage = false;
        this.hasNextPage = false;
    }

    /**
     * Out-of-range indexes are ignored and the current selection is kept.
     */
    public void setActiveCandidate(int activeIndex) {
        if ((activeIndex > -1) && (activeIndex < this.candidates.size()))
            this.activeIndex = activeIndex;
    }

    public void setBalloonHint(BalloonHint balloonHint)
    {
        this.balloonHint = balloonHint;
    }

    public void setCandidateMargin(float candidateMargin) {
        this.cellMargin = candidateMargin;
    }

    public void setCandidateProvider(CandidateProvider candidateProvider) {
        this.candidateProvider = candidateProvider;
    }

    public void setOnCandInfoActionListener(CandidateActionListener listener) {
        this.candActionListener = listener;
    }

    public void showAllCandidate()
    {
        this.pageDirection = 0;
        // Right-to-left layout needs both a right-to-left language and the matching setting.
        this.rightToLeft = ((KeyboardSwitcher.getCurrentLang().isRightToLeft()) && (Settings.isCandidatesR2LAr()));
        this.candidateProvider.init();
        // The provider resumes at the last index of the active candidates view, so the full list
        // carries on from there.
        int candIndex = GBIme.getInstance().getActiveCandidateContainer().getCandidatesView().getLastIndex();
        this.candidateProvider.setCurrCandidateIndex(candIndex);
        if (this.candidateProvider.hasNextCandidateInfo()) {
            this.hasPrevPage = false;
            this.hasNextPage = hasPrevPage;
            reset();
            // Turns pages until hasNextPage is false; since every add succeeds, the first turn
            // drains the provider.
            do
            {
                turnNextPage();
            }
            while (this.hasNextPage);
            // In input mode 17 with one composed character, a first candidate starting with '>' is
            // skipped by activating the second.
            if ((InputEngine.getInputMode() == 17) && (InputEngine.getComposingText().length() == 1) && (this.pageCandidates.size() > 1) && (((CandidateInfo)this.pageCandidates.get(0)).getText().charAt(0) == '>'))
            {
                this.activeIndex = 1;
            }
            invalidate();
            requestLayout();
        }
    }

    /**
     * Unlike showAllCandidate, nothing is cleared when the provider has entries, so the new page
     * is appended to candidates; an empty provider clears everything.
     */
    public void showCandidates() {
        this.pageDirection = 0;
        this.hasPrevPage = false;
        this.hasNextPage = hasPrevPage;
        this.candidateProvider.init();
        if (this.candidateProvider.hasNextCandidateInfo()) {
            turnNextPage();
            if ((InputEngine.getInputMode() == 17) && (InputEngine.getComposingText().length() == 1) && (this.pageCandidates.size() > 1) && (((CandidateInfo)this.pageCandidates.get(0)).getText().charAt(0) == '>'))
            {
                this.activeIndex = 1;
            }
        } else {
            reset();
        }
    }

    public void turnNextPage() {
        // After a backward turn the provider sits at the start of the shown entries, so it first
        // skips forward over size - 1 of them.
        if (this.pageDirection == 1) {
            for (int i = 1; i < getCandListSize(); i++) {
                this.candidateProvider.getNextCandidateInfo();
            }
        }

        // The old next-page flag becomes the previous-page flag before the new page is filled.
        this.hasPrevPage = this.hasNextPage;
        initData();
        while (this.candidateProvider.hasNextCandidateInfo()) {
            CandidateInfo ci = this.candidateProvider.getNextCandidateInfo();
            // On a refused entry, hasNextPage is set and the provider steps back one, so the next
            // turn re-reads that entry.
            if (!addCandidateIfNeed(ci, true)) {
                this.hasNextPage = true;
                int candIndex = this.candidateProvider.getCurrCandidateIndex();
                this.candidateProvider.setCurrCandidateIndex(candIndex - 1);
                this.pageDirection = 0;
                return;
            }
        }
        this.hasNextPage = false;
        this.pageDirection = 0;
    }

    public void turnPrevPage() {
        // Mirror of turnNextPage: after a forward turn the provider first steps back over size - 1
        // entries.
        if (this.pageDirection == 0) {
            for (int i = 1; i < getCandListSize(); i++) {
                this.candidateProvider.getPrevCandidateInfo();
            }
        }
        this.hasNextPage = this.hasPrevPage;
        initData();
        while (this.candidateProvider.hasPrevCandidateInfo()) {
            CandidateInfo ci = this.candidateProvider.getPrevCandidateInfo();
            // Entries are inserted at the front, so reading backward still leaves the page in
            // provider order.
            if (!addCandidateIfNeed(ci, false)) {
                this.hasPrevPage = true;
                invalidate();
                requestLayout();
                int candIndex = this.candidateProvider.getCurrCandidateIndex();
                this.candidateProvider.setCurrCandidateIndex(candIndex + 1);
                this.pageDirection = 1;
                return;
            }
        }
        this.hasPrevPage = false;
        invalidate();
        requestLayout();
        this.pageDirection = 1;
    }
}
