/*
 * Finishes the guide settings activity when the finish-guider broadcast arrives, which is the one
 * SendFinishClickListener sends.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblaren.gbime.alph.fa.log.Logger;

class FinishSettingsReceiver extends BroadcastReceiver {
	final GuiderSettingsActivity activity;

	FinishSettingsReceiver(final GuiderSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This line is logged for every broadcast, before the action is checked.
		Logger.logObject(this, "onRecieve com.oblaren.gbime.keybroad.finish.guider");
		// Any other action is ignored.
		if (action.equals("com.oblaren.gbime.keybroad.finish.guider")) {
			activity.finish();
		}
	}
}
