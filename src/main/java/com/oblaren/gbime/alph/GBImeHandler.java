/*
 * Runs input method tasks on this handler's thread, choosing each task by the message code, so
 * other code can queue work by sending an empty message with that code. Every code except 208 acts
 * through the input method object; unknown codes do nothing.
 */
package com.oblaren.gbime.alph;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.dict.UserDictCache;

class GBImeHandler extends Handler {
	final GBIme ime;
	private Toast tooLongToast;

	GBImeHandler(GBIme ime) {
		this.ime = ime;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				ime.hideInputWindow();
				break;
			case 1:
				ime.updateAutoCap();
				break;

			case 2:
				ime.clearMetaState();
				break;

			case 400:
				// Shift state 2 is set before the refresh so the new candidates reflect it.
				ime.setShift(2);
				ime.refreshCandidates();
				break;

			case 300:
				ime.commitPendingKey();
				break;

			case 207:
				ime.vibrator.cancel();
				// cancel first stops any vibration still running; the length is the setting times
				// 15 ms, so a setting of 2 gives 30 ms.
				ime.vibrator.vibrate(Settings.getVibrate() * 15);
				break;

			case 205:
				ime.soundFeedback.playKeySound();
				break;

			case 500:
				ime.checkUpdate();
				break;

			case 208:
				UserDictCache.saveAll();
				break;

			case 206:
				// The toast shown last is cancelled, so a repeated message replaces it.
				if (tooLongToast != null) tooLongToast.cancel();
				tooLongToast = Toast.makeText(ime, R.string.low_mem_force_close_des, Toast.LENGTH_SHORT);
				tooLongToast.show();
				break;

			default:
				break;
		}
	}
}
