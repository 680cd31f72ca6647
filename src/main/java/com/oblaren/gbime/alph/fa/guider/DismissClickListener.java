/*
 * Dialog button listener that only dismisses its dialog; the download handler uses it as the
 * cancel button of the install-market dialog.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final DownloadHandler owner;

	DismissClickListener(final DownloadHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
