package com.oblaren.gbime.alph.fa.guider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The answer to the download request: the URL is still downloading, so its progress shows again. */
class DownloadResultReceiver extends BroadcastReceiver {
	final GuiderDownloadActivity activity;

	DownloadResultReceiver(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.downloadUrl != null && activity.downloadUrl.equalsIgnoreCase(intent.getStringExtra("DownloadUrl"))) {
			activity.setDownloadEnabled(true);
			activity.updateProgress(intent.getIntExtra("progress", 0));
		}
	}
}
