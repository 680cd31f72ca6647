/*
 * Positive button of the install-market dialog: it opens the app market page for the activity's
 * main package name.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.DialogInterface;

import com.oblaren.common.util.app.ActivityLauncher;

class OpenMarketClickListener implements DialogInterface.OnClickListener {
	final DownloadHandler owner;

	OpenMarketClickListener(final DownloadHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any failure to launch is swallowed, for example when no activity handles the market
		// intent, so the dialog is still dismissed.
		try {
			owner.activity.startActivity(ActivityLauncher.createMarketIntent(owner.activity,
					owner.activity.mainPackageName));
		} catch (Exception e) {
		}
		dialog.dismiss();
	}
}
