/*
 * Tells whether a package supplies the current input method, read from the secure setting holding
 * its flattened component name.
 */
package com.oblaren.common.util.ime;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

public final class ImeChecker {
	/** Whether the system's current input method belongs to the package. */
	public static boolean isDefaultIme(Context context, String packageName) {
		String current = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		// A missing or unparsable setting gives null, so the answer is false.
		ComponentName name = current == null ? null : ComponentName.unflattenFromString(current);
		return name != null && name.getPackageName().equalsIgnoreCase(packageName);
	}
}
