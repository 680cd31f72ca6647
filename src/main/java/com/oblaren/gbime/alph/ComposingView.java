/*
 * Draws the input engine's composing text on one line. The text is re-read from the engine on each
 * measure and draw, so this view keeps no copy of it. An empty text measures to zero in both
 * directions. Otherwise the size is the text plus padding, with a minimum height.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.oblaren.gbime.engine.InputEngine;

/**
 * Shows the engine's composing text (InputEngine.getComposingText) in the composing popup. It reads
 * the text itself on every measure and draw.
 */
public class ComposingView extends View {
	private final Paint paint = new Paint();
	private final int padding;
	private final int minHeight;

	public ComposingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		paint.setAntiAlias(true);
		paint.setTextSize(res.getDimensionPixelSize(R.dimen.candidate_text_size));
		paint.setColor(res.getColor(R.color.composing_color_hl));
		padding = res.getDimensionPixelSize(R.dimen.composing_padding);
		minHeight = res.getDimensionPixelSize(R.dimen.composing_height);
	}

	/**
	 * Maps a null engine text to empty, so measuring and drawing never see null.
	 */
	private static String text() {
		String s = InputEngine.getComposingText();
		return s == null ? "" : s;
	}

	/** Public, so that the popup can size itself before showing. */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String s = text();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// For example, text 100 px wide with padding 8 measures 116 px before resolveSize applies
		// the parent's spec.
		int w = s.length() == 0 ? 0 : (int) Math.ceil(paint.measureText(s)) + 2 * padding;
		int h = s.length() == 0 ? 0 : Math.max(minHeight, fm.bottom - fm.top + 2 * padding);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String s = text();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Centres the line box vertically, then subtracts the negative fm.top to reach the
		// baseline. For example, height 40 with top -15 and bottom 5 gives 10 + 15 = 25.
		int y = (getHeight() - (fm.bottom - fm.top)) / 2 - fm.top;
		canvas.drawText(s, padding, y, paint);
	}
}
