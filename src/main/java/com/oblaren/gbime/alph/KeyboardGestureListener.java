/*
 * Turns one-finger flings on the keyboard view into actions. A mostly horizontal swipe to the
 * right, to the left, or a mostly vertical swipe downward each notify the view of a different
 * action, with distance and speed limits scaled by screen density. The return value tells the
 * gesture detector whether the fling was consumed.
 */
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
	public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
		boolean isFling = false;
		// A gesture with more than one pointer is never treated as a fling.
		if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
			return false;
		}

		final float flingVelocity = 800.0f;

		float x1 = e1.getX();
		float y1 = e1.getY();
		float x2 = e2.getX();
		float y2 = e2.getY();
		float moveX = Math.abs(x2 - x1);
		float moveY = Math.abs(y2 - y1);
		// Limits are given in dp and multiplied by density: at density 2 they are 84 px across,
		// 120 px down and 400 px/s.
		float minMoveX = 42.0f * kv.density;
		float minMoveY = 60.0f * kv.density;
		float minVelocity = 200.0f * kv.density;

		float absVelocityX = Math.abs(velocityX);
		float absVelocityY = Math.abs(velocityY);

		Logger.logWarning("KeyboardView", "onFling: " + minMoveX + " moveY: " + (int) moveY + " moveX: " +
					(int) moveX + " velocityX: " + (int) velocityX + " velocityY: " + (int) velocityY);

		// A positive velocityX means a move to the right; it must also be wider than tall and
		// longer than minMoveX.
		if (velocityX > minVelocity && moveY < moveX && moveX > minMoveX) {
			kv.notifyFirstAction();
			isFling = true;
		}
		else if (velocityX < -minVelocity && moveY < moveX && moveX > minMoveX) {
			kv.notifySecondAction();
			isFling = true;
		}
		else if (velocityY < -minVelocity && absVelocityX < absVelocityY) {
			isFling = false;
		}
		else if (velocityY > minVelocity && moveY > moveX && moveY > minMoveY) {
			kv.notifyThirdAction();
			isFling = true;
		}
		else if (absVelocityX > flingVelocity || absVelocityY > flingVelocity) {
			isFling = true;
		}

		return isFling;
	}
}
