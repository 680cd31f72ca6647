/*
 * Closes the download activity it was built with on every broadcast it receives, without reading
 * the intent.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DownloadFinishReceiver extends BroadcastReceiver {
	final GuiderDownloadActivity activity;

	DownloadFinishReceiver(final GuiderDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
