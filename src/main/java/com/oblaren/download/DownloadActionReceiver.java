/*
 * Turns download broadcasts into changes on a DownloadNotifier. Status broadcasts from the
 * download manager update that notifier's per-URL notification and its worker. Cancel and restart
 * broadcasts from the notification buttons are passed on to the download manager. It reads and
 * writes the notifier's package-private fields directly. It expects the notifier to have
 * registered it for these four actions and to have added an entry for each URL it sees.
 */
package com.oblaren.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblaren.common.util.app.ActivityLauncher;
import com.oblaren.common.util.config.ConfigReader;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

class DownloadActionReceiver extends BroadcastReceiver {
	/**
	 * The notifier whose entries, state strings, worker and download manager every branch of
	 * onReceive uses.
	 */
	final DownloadNotifier owner ;
	
	DownloadActionReceiver(DownloadNotifier owner) {
		this.owner = owner;
	}
	
	/**
	 * With no worker yet (no ATTACHED stage seen), this does nothing; otherwise it interrupts the
	 * worker unless it is already interrupted.
	 */
	private final void interruptDownload() {
		if (this.owner.downloadWorker == null) {
			return;
		}
		if (!this.owner.downloadWorker.isInterrupted())
			this.owner.downloadWorker.interrupt();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int status;
		if (action.equals(GBHttpFileDownloadManager.ACTION_STATUS)) {
			String packageName = intent.getStringExtra("packageName");
			String url = intent.getStringExtra("url");
			// Status broadcasts carry the package that asked for the download. For another
			// package, the matching entry here is dropped and its notification cancelled, and the
			// stage is not looked at.
			if (!this.owner.packageName.equals(packageName)) {
				this.owner.removeEntry(url);
			
			} else {
				// A missing stage extra reads as 0.
				status = intent.getIntExtra("stage", 0);
				switch (status) {
				case GBHttpFileDownloadManager.STAGE_ATTACHED:
					this.owner.showStart(url);
					// Each ATTACHED stage creates and starts a new worker bound to the owner,
					// stored in the shared field that later TRANSFERRING and ABORT stages use.
					this.owner.downloadWorker = new DownloadWorker(this.owner);
					this.owner.downloadWorker.start();
					break;
				case GBHttpFileDownloadManager.STAGE_CANCELLING:
					this.owner.updateState(url, this.owner.cancellingTicker, false, true);
					break;
				case GBHttpFileDownloadManager.STAGE_TRANSFERRING:
					int progress = intent.getIntExtra("progress", 0);
					Logger.logObject(this, "progress: " + progress);
			
					// Progress 0 only switches the text to the transferring state. Nonzero values
					// go to the worker, URL first and then progress, and at 100 the worker is
					// interrupted. Without a worker, nonzero progress is dropped.
					if (progress == 0) {
						this.owner.updateState(url, this.owner.transferringText, false, false);
					} else if (this.owner.downloadWorker != null) {
						this.owner.downloadWorker.setUrl(url);
						this.owner.downloadWorker.setProgress(progress);
						if (progress == 100)
							this.interruptDownload();
					}
					break;
				case GBHttpFileDownloadManager.STAGE_ACCOMPLISH:
					this.owner.updateState(url, this.owner.finishedText, true, true);
					// An install intent is launched only when the config holds a package file name
					// for this key.
					String packageFileName = ConfigReader.getValue(context, "OblaRenIME_Main_Package_File_Name");
					if (packageFileName != null) {
						ActivityLauncher.startActivity(context, DownloadErrors.createInstallIntent(packageFileName));
					}
					break;
				case GBHttpFileDownloadManager.STAGE_ABORT:
				{
					// The worker is stopped before the text is chosen. Lack of memory and failure
					// also call showError. Cancel only changes the text. Any other code, including
					// the default 0, shows the failed text without showError.
					int lastError = intent.getIntExtra("lastError", 0);
					
					this.interruptDownload();
					
					switch (lastError)	{
					case GBHttpFileDownloadManager.ERROR_LACK_OF_MEMORY:
						this.owner.updateState(url, this.owner.lackOfMemoryText, true, true);
						DownloadErrors.showError(context, lastError);
						break;
					case GBHttpFileDownloadManager.ERROR_FAILED:
						this.owner.updateState(url, this.owner.failedText, true, true);
						DownloadErrors.showError(context, lastError);
						break;
					case GBHttpFileDownloadManager.ERROR_CANCELED:
						this.owner.updateState(url, this.owner.canceledText, true, true);
						break;
					default:
						this.owner.updateState(url, this.owner.failedText, true, true);
						break;
					}
				}
				break;
				}

			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.cancel")) {
			String packageName = intent.getStringExtra("packageName");
			// Button broadcasts act only when their packageName extra matches this app, as set by
			// createActionIntent.
			if (this.owner.packageName.equals(packageName)) {
				String url = intent.getStringExtra("url");
				this.owner.downloadManager.cancelDownload(url);
			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.restart")) {
			String packageName = intent.getStringExtra("packageName");
			if (this.owner.packageName.equals(packageName)) {
				String url = intent.getStringExtra("url");
				// A nonzero result from restartDownload is reported through showError; zero shows
				// nothing.
				status = this.owner.downloadManager.restartDownload(url);
				if (status != 0)
					DownloadErrors.showError(this.owner.context, "", status);
			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.click.notification")) {
			intent.getStringExtra("url");
		}
	}
}
