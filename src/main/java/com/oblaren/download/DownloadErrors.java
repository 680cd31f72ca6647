/*
 * Front end to the file download manager. It queues a download after registering its notification
 * entry, builds the installer intent for a downloaded package file, and shows result toasts whose
 * texts are string resources looked up by name. Passing a null context to these methods works only
 * after init has stored the application context.
 */
package com.oblaren.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

import java.io.File;

/** Starts downloads with their notification, builds the install intent and shows the errors. */
public final class DownloadErrors {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Adds the notification's entry and queues the download; true when it was queued. */
	public static boolean startDownload(Context context, String title, String ticker, String url, String fileName) {
		// The entry is added before queuing, at progress 0, so it exists even when the manager
		// refuses the download.
		DownloadNotifier.getInstance(context).addEntry(url, 0, title, null);
		// Any nonzero result means the download was not queued.
		if (GBHttpFileDownloadManager.getInstance().download(url, fileName) != 0) {
			toast(context, "downloadutils_toast_please_wait");
			return false;
		}
		toast(context, "downloadutils_toast_download_begin");
		return true;
	}

	/** Opens the package installer on the downloaded file. */
	public static Intent createInstallIntent(String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is resolved inside the manager's download directory. The package-archive MIME
		// type routes it to the installer.
		intent.setDataAndType(Uri.fromFile(new File(GBHttpFileDownloadManager.directory(), fileName)),
				"application/vnd.android.package-archive");
		// Lets the intent start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void showError(Context context, int lastError) {
		// Only the lack-of-memory code gets its own message. Every other code shows the generic
		// error.
		toast(context, lastError == GBHttpFileDownloadManager.ERROR_LACK_OF_MEMORY
				? "downloadutils_toast_not_enough_memory" : "downloadutils_toast_download_error");
	}

	public static void showError(Context context, String prefix, int status) {
		// The prefix goes directly in front of the generic error text.
		Toast.makeText(context, prefix + ResourceLoader.getString(context, "downloadutils_toast_download_error"),
				Toast.LENGTH_SHORT).show();
	}

	private static void toast(Context context, String name) {
		// A null caller context falls back to the application context stored by init.
		Context c = context == null ? appContext : context;
		Toast.makeText(c, ResourceLoader.getString(c, name), Toast.LENGTH_SHORT).show();
	}
}
