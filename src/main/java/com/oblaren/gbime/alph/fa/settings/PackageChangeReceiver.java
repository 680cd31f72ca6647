package com.oblaren.gbime.alph.fa.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by SettingLanguageActivity while it lives: a package added, replaced, changed or
 * removed (a language pack, say) rebuilds its language list.
 */
class PackageChangeReceiver extends BroadcastReceiver {
	final SettingLanguageActivity activity;

	PackageChangeReceiver(SettingLanguageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshLanguages();
	}
}
