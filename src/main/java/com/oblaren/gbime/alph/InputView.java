package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The view that GBIme shows as its input view: the soft keyboards, the hard-keyboard hint bar or
 * the hard symbol panel. GBIme refreshes, resets and swipes whichever one is current.
 */
public abstract class InputView extends LinearLayout {

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Redraws the view after the keyboard or its state changed. */
	public abstract void refresh();

	/** Returns the view to its starting state when an input view starts. */
	public abstract void reset();

	/** A fling to the left. */
	public abstract void swipeLeft();

	/** A fling to the right. */
	public abstract void swipeRight();
}
