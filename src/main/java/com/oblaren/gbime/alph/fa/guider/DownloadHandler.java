/*
 * Turns result codes of the download flow into UI reactions on the thread of the handler's looper.
 * Codes -1 and -2 show a toast for no network or a failed connection. Code -3 offers a dialog that
 * opens the app market page for the main package, and 0 starts the actual download. Each failure
 * path sets the activity's download flag back to false, undoing the true set when the button was
 * clicked.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.oblaren.download.DownloadErrors;
import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.fa.log.Logger;

class DownloadHandler extends Handler {
	final GuiderDownloadActivity activity;

	DownloadHandler(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what holds the raw result code that DownloadProgressListener posts with
		// sendEmptyMessage, so the message carries nothing else. Codes not listed here are
		// ignored.
		switch (msg.what) {
		// 没有网络
		case -1: {
			activity.setDownloadEnabled(false);
			final String msgStr = ResourceLoader.getString(activity,
					"downloadutils_toast_no_active_network");
			Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
			break;
		}

		// 连接失败
		case -2: {
			activity.setDownloadEnabled(false);
			final String msgStr = ResourceLoader.getString(activity,
					"downloadutils_toast_connect_fail");
			Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
			break;
		}

		case -3: {
			Logger.logObject(this, "mMainIMEPackageName: "
					+ activity.mainPackageName);
			// The dialog is skipped when the activity is finishing, because a finishing activity's
			// window can no longer host it. A live activity also gets its progress bar hidden
			// first.
			if (!activity.isFinishing()) {
				activity.setDownloadEnabled(false);
				activity.showProgress(false);

				Dialog installMarketDialog = (new AlertDialog.Builder(activity))
						.setTitle(R.string.feature_install_market_title)
						.setMessage(R.string.feature_install_market_message)
						.setCancelable(true)
						.setNegativeButton(
								R.string.feature_install_market_button_cancel,
								new DismissClickListener(this))
						.setPositiveButton(
								R.string.feature_install_market_button_ok,
								new OpenMarketClickListener(this)).create();
				installMarketDialog.show();
			}
			break;
		}

		// 下载
		case 0x00: {
			final String prompt = activity.getResources().getString(
					R.string.guider_download_prompt);

			// The prompt string is passed for both text arguments. On success the activity
			// computes its progress step; otherwise the download flag is cleared and no progress
			// is set up.
			boolean downloaded = DownloadErrors.startDownload(
					activity.getApplicationContext(), prompt, prompt,
					activity.downloadUrl, activity.fileName);

			if (downloaded) {
				activity.computeProgressStep();
			} else {
				activity.setDownloadEnabled(false);
			}
			break;
		}
		}
	}
}
