/*
 * Draws finger strokes as one growing path and reports them, while they are drawn, to a single
 * StrokeListener. A touch-down calls onPenDown, starts a new subpath and reports its point. Each
 * move reports every batched point and then the current one. Lifting the finger reports the last
 * point and then onPenUp. The listener may be unset, so each call checks it first, and only clear
 * removes ink.
 */
package com.oblaren.gbime.alph.handwrite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblaren.gbime.alph.R;

/**
 * The surface written on (layout full_handwrite). It draws the ink and hands each touch to its
 * listener as points, pen-ups and pen-downs.
 */
public class HandwritePadView extends View {

	/** Receives the strokes written on the pad. */
	interface StrokeListener {
		void onPenDown();

		void onPoint(int x, int y);

		void onPenUp();
	}

	private final Path ink = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private StrokeListener listener;

	public HandwritePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(context.getResources().getColor(R.color.handwrite_ink));
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.handwrite_ink_width));
	}

	void setStrokeListener(StrokeListener listener) {
		this.listener = listener;
	}

	/** Wipes the ink. */
	void clear() {
		ink.reset();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are truncated to whole pixels before they are drawn or reported.
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Pen-down comes before the stroke's first point, so HandwriteSoftInputView still
				// sees hasStrokes false and can commit its first offered character before onPoint
				// marks new strokes.
				if (listener != null) listener.onPenDown();
				ink.moveTo(x, y);
				if (listener != null) listener.onPoint(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves arrive batched, and replaying the historical points keeps a fast stroke
				// from losing the points between events.
				for (int i = 0; i < event.getHistorySize(); i++) {
					point((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));
				}
				point(x, y);
				break;
			case MotionEvent.ACTION_UP:
				point(x, y);
				if (listener != null) listener.onPenUp();
				break;
			// Cancel and any other action add no ink and send no pen-up.
			default:
				break;
		}
		invalidate();
		// Consuming the down event is what keeps the move and up events coming to this view.
		return true;
	}

	private void point(int x, int y) {
		ink.lineTo(x, y);
		if (listener != null) listener.onPoint(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(ink, paint);
	}
}
