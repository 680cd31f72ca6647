/*
 * Worker thread that runs the reachability check for the activity's download URL off the UI thread
 * and reports the result to the activity's done callback.
 */
package com.oblaren.gbime.alph.fa.guider;

import com.oblaren.network.NetworkUtils;

class DownloadThread extends Thread {
	final DownloadClickListener owner;

	DownloadThread(final DownloadClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		NetworkUtils.checkUrlReachable(owner.activity.getApplicationContext(),
				owner.activity.downloadUrl, owner.activity.doneCallback);
	}
}
