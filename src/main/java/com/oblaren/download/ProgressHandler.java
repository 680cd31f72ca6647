package com.oblaren.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Refreshes the notification's progress on the main thread: what = progress, obj = url. */
class ProgressHandler extends Handler {
	private final DownloadNotifier owner;

	ProgressHandler(DownloadNotifier owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!owner.downloadWorker.stopped) {
			owner.refreshProgress((String) msg.obj, msg.what);
		}
	}
}
