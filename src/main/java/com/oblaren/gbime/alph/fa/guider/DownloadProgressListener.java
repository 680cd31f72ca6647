/*
 * Callback that forwards each result code unchanged to the activity's handler as an empty message,
 * moving it from the caller's thread to the handler's thread.
 */
package com.oblaren.gbime.alph.fa.guider;

import com.oblaren.network.ActivityCallback;

class DownloadProgressListener implements ActivityCallback {
	final GuiderDownloadActivity activity;

	DownloadProgressListener(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(int code) {
		activity.handler.sendEmptyMessage(code);
	}
}
