/*
 * Receives download stage broadcasts and mirrors them in the guide activity's progress UI. A
 * broadcast counts only if its package name contains the activity's main package name and its URL
 * equals the activity's download URL, ignoring case. The attached stage resets the bar to zero,
 * and transferring moves it. Abort clears the download flag and hides the bar, and accomplish is
 * only logged.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

class DownloadStageReceiver extends BroadcastReceiver {
	final GuiderDownloadActivity activity;

	DownloadStageReceiver(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String packageName = intent
				.getStringExtra("packageName");
		if (!packageName.contains(activity.mainPackageName)) {
			return;
		}

		// 检查是否是同一个Url的下载
		String url = intent.getStringExtra("url");
		if (!url.equalsIgnoreCase(activity.downloadUrl)) {
			return;
		}

		// 检查各下载状态
		int stage = intent.getIntExtra("stage", 0);
		switch (stage) {
		case GBHttpFileDownloadManager.STAGE_ACCOMPLISH: {
			Logger.logObject(this, "STAGE_ACCOMPLISH");
			break;
		}

		case GBHttpFileDownloadManager.STAGE_ATTACHED: {
			Logger.logObject(this, "STAGE_ATTACHED");
			activity.updateProgress(0);
			break;
		}
		case GBHttpFileDownloadManager.STAGE_ABORT: {
			Logger.logObject(this, "STAGE_ABORT");

			// 调整按钮与进度条
			int error = intent.getIntExtra("lastError", 0);
			// lastError is only logged, and the same teardown runs whatever the error is.
			activity.setDownloadEnabled(false);
			activity.showProgress(false);
			Logger.logObject(this, "error: " + error);
			break;
		}
		case GBHttpFileDownloadManager.STAGE_TRANSFERRING: {
			Logger.logObject(this, "STAGE_TRANSFERRING");

			// 下载更新
			int progress = intent.getIntExtra("progress", 0);
			// The progress extra reads as 0 when it is absent.
			activity.updateProgress(progress);
			break;
		}
		default: {
			break;
		}
		}
	}
}
