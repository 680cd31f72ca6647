/*
 * Looks up a configuration value by key. The application's manifest meta-data is checked first,
 * and a string resource of the same name is the fallback.
 */
package com.oblaren.common.util.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.oblaren.common.util.res.ResourceLoader;

/** Reads the app's configuration: the manifest's meta-data, else a string resource of that name. */
public final class ConfigReader {
	public static String getValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			// A key that is present but maps to null counts as absent. Non-string values, such as
			// integers, are returned through String.valueOf.
			if (data != null && data.get(key) != null) {
				return String.valueOf(data.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Reached when the package lookup fails or the key is missing. Gives null when no string
		// resource has that name.
		return ResourceLoader.getString(context, key);
	}
}
