package com.oblaren.common.util.app;

import android.os.Build;

public final class ActionButtonSupport {
	/** Buttons inside a notification's custom view take clicks from Honeycomb (API 11) on. */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= 11;
	}
}
