package com.oblaren.gbime.alph;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.oblaren.gbime.alph.fa.log.Logger;

class KeyboardGestureListener extends GestureDetector.SimpleOnGestureListener {
	final KeyboardView kv;

	KeyboardGestureListener(KeyboardView kv) {
		this.kv = kv;
	}

	@Override
	public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2,
				float paramFloat1, float paramFloat2) {
		boolean isFling = false;
		// Multi-touch gestures are never treated as flings.
		if (paramMotionEvent1.getPointerCount() > 1 || paramMotionEvent2.getPointerCount() > 1) {
			return false;
		}

		final float sensitvity = 800.0f;

		float x1 = paramMotionEvent1.getX();
		float y1 = paramMotionEvent1.getY();
		float x2 = paramMotionEvent2.getX();
		float y2 = paramMotionEvent2.getY();
		float x = Math.abs(x2 - x1);
		float y = Math.abs(y2 - y1);
		float loX1 = 42.0f * kv.density;
		float loY1 = 60.0f * kv.density;
		// Direction thresholds scale with density: 200 dp/s of speed, and 42 dp horizontal or 60
		// dp vertical travel. The 800 px/s catch-all is not scaled.
		float sensitvity1 = 200.0f * kv.density;

		float velocityXl = Math.abs(paramFloat1);
		float velocityYl = Math.abs(paramFloat2);

		Logger.logWarning("KeyboardView", "onFling: " + loX1 + " moveY: " + (int) y + " moveX: " +
					(int) x + " velocityX: " + (int) paramFloat1 + " velocityY: " + (int) paramFloat2);

		// Mostly horizontal flings trigger the first action when they go right and the second when
		// they go left.
		if (paramFloat1 > sensitvity1 && y < x && x > loX1) {
			kv.notifyFirstAction();
			isFling = true;
		}
		else if (paramFloat1 < -sensitvity1 && y < x && x > loX1) {
			kv.notifySecondAction();
			isFling = true;
		}
		else if (paramFloat2 < -sensitvity1 && velocityXl < velocityYl) {
			isFling = false;
		}
		else if (paramFloat2 > sensitvity1 && y > x && y > loY1) {
			kv.notifyThirdAction();
			isFling = true;
		}
		else if (velocityXl > sensitvity || velocityYl > sensitvity) {
			isFling = true;
		}

		return isFling;
	}
}
