package com.oblaren.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblaren.common.util.app.ActivityLauncher;
import com.oblaren.common.util.config.ConfigReader;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

class DownloadActionReceiver extends BroadcastReceiver {
	final DownloadNotifier owner ;
	
	DownloadActionReceiver(DownloadNotifier owner) {
		this.owner = owner;
	}
	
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
		int mStatus;
		if (action.equals(GBHttpFileDownloadManager.ACTION_STATUS)) {
			String packageName = intent.getStringExtra("packageName");
			String mUrl = intent.getStringExtra("url");
			if (!this.owner.packageName.equals(packageName)) {
				this.owner.removeEntry(mUrl);
			
			} else {
				mStatus = intent.getIntExtra("stage", 0);
				switch (mStatus) {
				case GBHttpFileDownloadManager.STAGE_ATTACHED:
					this.owner.showStart(mUrl);
					this.owner.downloadWorker = new DownloadWorker(this.owner);
					this.owner.downloadWorker.start();
					break;
				case GBHttpFileDownloadManager.STAGE_CANCELLING:
					this.owner.updateState(mUrl, this.owner.cancellingTicker, false, true);
					break;
				case GBHttpFileDownloadManager.STAGE_TRANSFERRING:
					int mProgress = intent.getIntExtra("progress", 0);
					Logger.logObject(this, "mProgress: " + mProgress);
			
					if (mProgress == 0) {
						this.owner.updateState(mUrl, this.owner.transferringText, false, false);
					} else if (this.owner.downloadWorker != null) {
						this.owner.downloadWorker.setUrl(mUrl);
						this.owner.downloadWorker.setProgress(mProgress);
						if (mProgress == 100)
							this.interruptDownload();
					}
					break;
				case GBHttpFileDownloadManager.STAGE_ACCOMPLISH:
					this.owner.updateState(mUrl, this.owner.finishedText, true, true);
					String mPackageFileName = ConfigReader.getValue(context, "OblaRenIME_Main_Package_File_Name");
					if (mPackageFileName != null) {
						ActivityLauncher.startActivity(context, DownloadErrors.createInstallIntent(mPackageFileName));
					}
					break;
				case GBHttpFileDownloadManager.STAGE_ABORT:
				{
					int lastError = intent.getIntExtra("lastError", 0);
					
					this.interruptDownload();
					
					switch (lastError)	{
					case GBHttpFileDownloadManager.ERROR_LACK_OF_MEMORY:
						this.owner.updateState(mUrl, this.owner.lackOfMemoryText, true, true);
						DownloadErrors.showError(context, lastError);
						break;
					case GBHttpFileDownloadManager.ERROR_FAILED:
						this.owner.updateState(mUrl, this.owner.failedText, true, true);
						DownloadErrors.showError(context, lastError);
						break;
					case GBHttpFileDownloadManager.ERROR_CANCELED:
						this.owner.updateState(mUrl, this.owner.canceledText, true, true);
						break;
					default:
						this.owner.updateState(mUrl, this.owner.failedText, true, true);
						break;
					}
				}
				break;
				}

			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.cancel")) {
			String packageName = intent.getStringExtra("packageName");
			if (this.owner.packageName.equals(packageName)) {
				String mUrl = intent.getStringExtra("url");
				this.owner.downloadManager.cancelDownload(mUrl);
			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.restart")) {
			String packageName = intent.getStringExtra("packageName");
			if (this.owner.packageName.equals(packageName)) {
				String mUrl = intent.getStringExtra("url");
				mStatus = this.owner.downloadManager.restartDownload(mUrl);
				if (mStatus != 0)
					DownloadErrors.showError(this.owner.context, "", mStatus);
			}
		} else if (action.equals("com.oblaren.winguo.hybrid3.downloadnotification.action.click.notification")) {
			intent.getStringExtra("url");
		}
	}
}
