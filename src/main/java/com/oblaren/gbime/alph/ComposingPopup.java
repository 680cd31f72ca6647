/*
 * Shows the composing text in a popup placed just above an anchor view, or passes the composing
 * display to the hard candidate container when that container is the anchor. show sizes the window
 * from the composing view's measured size and posts this object to its own handler queue. run then
 * reads the anchor's position in its window and either opens the popup there or moves the popup
 * that is already open. dismiss closes the popup and removes any pending run, so a run posted
 * earlier cannot reopen it.
 */
package com.oblaren.gbime.alph;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.oblaren.gbime.alph.fa.log.Logger;

public final class ComposingPopup extends Handler implements Runnable {
	private View anchorView;
	private PopupWindow popupWindow;
	/**
	 * Reused buffer for getLocationInWindow: x goes in slot 0 and y in slot 1.
	 */
	private int[] anchorLocation = new int[2];

	public ComposingPopup(PopupWindow window) {
		popupWindow = window;
	}

	public void dismiss() {
		PopupWindow window = popupWindow;
		if (window != null && window.isShowing()) {
			try {
				window.dismiss();
			}
			catch (Exception e) {
				Logger.logError("", "*****composingWindow dismiss ERROR*****", e);
			}
		}
		// Pending runs are removed even when the window was not showing.
		removeCallbacks(this);
	}

	public void show(ComposingView composing, View view) {
		if (view instanceof HardCandidateContainer) {
			((HardCandidateContainer) view).showComposing();
		}
		else {
			anchorView = view;
			composing.invalidate();
			// Both specs are UNSPECIFIED, so the composing view reports its natural size with no
			// bound; that size becomes the window size.
			composing.onMeasure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			PopupWindow window = popupWindow;
			window.setWidth(composing.getMeasuredWidth());
			window.setHeight(composing.getMeasuredHeight());

			// Placing the window is left to run on this handler's queue, so the anchor's location
			// is read then and not during this call.
			post(this);
		}
	}

	@Override
	public void run() {
		anchorView.getLocationInWindow(anchorLocation);

		PopupWindow window = popupWindow;
		if (!window.isShowing()) {
			try {
				// y is the anchor's top minus the popup height, so the popup's bottom edge meets
				// the anchor's top; an anchor at y 800 and a popup 60 high give y 740.
				window.showAtLocation(anchorView, Gravity.LEFT | Gravity.TOP, anchorLocation[0],
							anchorLocation[1] - window.getHeight());
			}
			catch (Exception e) {
				Logger.logError("", "*****composingWindow showAtLocation ERROR*****", e);
			}
		}
		else {
			// When the popup is already open, it is moved in place and keeps the size set in show.
			window.update(anchorLocation[0], anchorLocation[1] - window.getHeight(),
						window.getWidth(), window.getHeight());
		}
	}
}
