package com.oblaren.gbime.alph;

import android.graphics.RectF;

/**
 * Supplies the hit rectangles the candidate views rebuild on every draw.
 */
public final class RectPool {
	private RectPool() {
	}

	public static RectF obtain() {
		return new RectF();
	}
}
