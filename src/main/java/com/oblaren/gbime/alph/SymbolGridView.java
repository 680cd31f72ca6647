package com.oblaren.gbime.alph;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The item grid of the hardware symbol panel: a flow layout that places its children left to
 * right and wraps them into a new row once a row would pass the panel's screen width, the same
 * width the panel splits its pages by. Rows are parted by the panel's item spacing.
 */
public class SymbolGridView extends ViewGroup {
	private final HardSymbolInputView panel;

	public SymbolGridView(HardSymbolInputView panel, Context context) {
		super(context);
		this.panel = panel;
	}

	private int rowWidth(int widthMeasureSpec) {
		int w = panel.screenWidth;
		if (w <= 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			w = MeasureSpec.getSize(widthMeasureSpec);
		}
		return w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int limit = rowWidth(widthMeasureSpec);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int x = 0, rowHeight = 0, height = 0, rows = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(unspecified, unspecified);
			int cw = child.getMeasuredWidth();
			if (rows == 0 || (x + cw > limit && x > 0)) {
				height += rowHeight + (rows > 0 ? panel.itemSpacing : 0);
				rows++;
				x = 0;
				rowHeight = 0;
			}
			x += cw;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		height += rowHeight;
		setMeasuredDimension(resolveSize(limit, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int limit = panel.screenWidth > 0 ? panel.screenWidth : r - l;
		int x = 0, y = 0, rowHeight = 0;
		boolean first = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (!first && x + cw > limit && x > 0) {
				y += rowHeight + panel.itemSpacing;
				x = 0;
				rowHeight = 0;
			}
			first = false;
			child.layout(x, y, x + cw, y + ch);
			x += cw;
			rowHeight = Math.max(rowHeight, ch);
		}
	}
}
