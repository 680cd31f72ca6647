/*
 * Broadcast receiver that finishes the guide main activity on every broadcast it gets, without
 * checking the action; its registration decides which broadcasts arrive.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishMainReceiver extends BroadcastReceiver {
	final GuiderMainActivity activity;

	FinishMainReceiver(final GuiderMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
