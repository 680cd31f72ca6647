/*
 * Click handler for the download button. Without an SD card it shows a toast and stops; otherwise
 * it marks the download as started and checks the download URL on a worker thread.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.view.View;
import android.widget.Toast;

import com.oblaren.common.util.storage.StorageUtils;
import com.oblaren.common.util.res.ResourceLoader;

class DownloadClickListener implements View.OnClickListener {
	final GuiderDownloadActivity activity;

	DownloadClickListener(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!StorageUtils.isSdCardAvailable()) {
			final String msg = ResourceLoader.getString(activity, "downloadutils_toast_no_sdcard");
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		// The flag is set to true before the worker starts, and the handler's failure branches set
		// it back to false.
		activity.setDownloadEnabled(true);
		// 检查网络状态, 在独立线程中进行
		(new DownloadThread(this)).start();
	}
}
