package com.oblaren.common.util.storage;

import android.os.Environment;

public final class StorageUtils {
	/** Whether the external storage (the SD card) is mounted for writing. */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
