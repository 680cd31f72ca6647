package com.oblaren.gbime.alph.skin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * SkinManager's handler. Message 51 loads the skin that the settings now name; message 50, sent a
 * moment later, tells the listener so that it rebuilds its views with the new drawables.
 */
public class SkinHandler extends Handler {

	public SkinHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 51:
				if (SkinManager.context != null) SkinManager.loadSkin();
				break;
			case 50:
				if (SkinManager.listener != null) SkinManager.listener.onSkinChanged();
				break;
			default:
				break;
		}
	}
}
