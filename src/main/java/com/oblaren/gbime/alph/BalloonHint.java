package com.oblaren.gbime.alph;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblaren.gbime.alph.fa.log.Logger;

/**
 * The balloon over a pressed candidate or symbol: a popup with one text, shown, moved and
 * dismissed after a delay. Positions are [x, y] in the parent view's window.
 */
public class BalloonHint extends PopupWindow {
	private static final String TAG = "BalloonHint";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TextView label;
	private View parent;
	private final int[] position = new int[2];
	private int pendingWidth = -1;
	private int pendingHeight = -1;

	private final Runnable showAction = new Runnable() {
		public void run() {
			if (parent == null) {
				return;
			}
			try {
				if (isShowing()) {
					update(position[0], position[1], getWidth(), getHeight());
				} else {
					showAtLocation(parent, Gravity.LEFT | Gravity.TOP, position[0], position[1]);
				}
			} catch (RuntimeException e) {
				Logger.logError(TAG, "balloon show failed", e);
			}
		}
	};

	private final Runnable updateAction = new Runnable() {
		public void run() {
			if (isShowing()) {
				update(position[0], position[1], pendingWidth, pendingHeight);
			}
		}
	};

	private final Runnable dismissAction = new Runnable() {
		public void run() {
			BalloonHint.super.dismiss();
		}
	};

	/**
	 * @param parent the view the balloon is shown over
	 * @param measureMode unused measure mode; 0 sizes the balloon to its content
	 */
	public BalloonHint(Context context, View parent, int measureMode) {
		super(context);
		this.parent = parent;
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setSingleLine(true);
		setContentView(label);
		setBackgroundDrawable(null);
		setClippingEnabled(false);
		setTouchable(false);
		setFocusable(false);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		setBackground(context.getResources().getDrawable(R.drawable.candidate_balloon_bg));
	}

	/** The balloon's own background, drawn behind its text. */
	public void setBackground(Drawable background) {
		if (background != null) {
			label.setBackground(background);
		}
	}

	public void setParentView(View parent) {
		this.parent = parent;
	}

	/**
	 * Sets the text and sizes the balloon to at least width x height, and at least the text.
	 */
	public void setContent(String text, int textSize, boolean bold, int color, int width, int height) {
		label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		label.setTextColor(color);
		Paint paint = label.getPaint();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int textWidth = (int) Math.ceil(paint.measureText(text == null ? "" : text));
		int pad = Math.max(2, textSize / 3);
		setWidth(Math.max(width, textWidth) + 2 * pad);
		setHeight(Math.max(height, fm.bottom - fm.top) + 2 * pad);
	}

	/** Drops every pending show, update and dismiss. */
	public void resetState() {
		handler.removeCallbacks(showAction);
		handler.removeCallbacks(updateAction);
		handler.removeCallbacks(dismissAction);
	}

	public void showDelayed(long delayMillis, int[] location) {
		resetState();
		position[0] = location[0];
		position[1] = location[1];
		handler.postDelayed(showAction, delayMillis);
	}

	/** Moves a shown balloon; a size of -1 keeps that dimension. */
	public void updateDelayed(long delayMillis, int[] location, int width, int height) {
		resetState();
		position[0] = location[0];
		position[1] = location[1];
		pendingWidth = width;
		pendingHeight = height;
		handler.postDelayed(updateAction, delayMillis);
	}

	public void dismissDelayed(long delayMillis) {
		resetState();
		handler.postDelayed(dismissAction, delayMillis);
	}

	@Override
	public void dismiss() {
		resetState();
		super.dismiss();
	}
}
