/*
 * Click handler that sends the finish-guider broadcast. FinishSettingsReceiver reacts to that
 * action by finishing the guide settings activity.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.Intent;
import android.view.View;

class SendFinishClickListener implements View.OnClickListener {
	final GuiderSettingsActivity activity;

	SendFinishClickListener(final GuiderSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(
				"com.oblaren.gbime.keybroad.finish.guider");
		activity.sendBroadcast(intent);
	}
}
