/*
 * Routes the user when opened. If the main package is installed and is the default input method,
 * it launches the main app. If the package is installed but not the default, it opens the settings
 * guide, and if it is not installed it opens the download guide. It then finishes at once, and it
 * keeps a receiver for the guider finish action registered while it lives.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.oblaren.common.util.app.ActivityLauncher;
import com.oblaren.common.util.config.ConfigReader;
import com.oblaren.common.util.ime.ImeChecker;

public class GuiderMainActivity extends Activity {
	private String mainPackage;

	private BroadcastReceiver finishReceiver = new FinishMainReceiver(this);

	private final void launchMain() {
		// Prefers this app's own settings activity, found by class name; otherwise it starts the
		// main package's launch intent.
		Class<?> c = findSettingsClass();
		if (c != null) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.MAIN");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, c);
			startActivity(intent);
		} else {
			startActivity(getPackageManager().getLaunchIntentForPackage(mainPackage));
		}
	}
	
	private final void openSettings() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, GuiderSettingsActivity.class);
		startActivity(intent);
	}
	
	private final void openDownload() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, GuiderDownloadActivity.class);
		startActivity(intent);
	}
	
	private final Class<?> findSettingsClass() {
		Class<?> c = null;
		try {
			ClassLoader loader = getClassLoader();
			// Loads <this package>.settings.SettingsActivity through this app's class loader, and
			// any failure leaves null.
			c = loader.loadClass(getPackageName() + ".settings.SettingsActivity");
			
		} catch (Exception e) {
		}
		
		return c;
	}
    
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mainPackage = ConfigReader.getValue(this, "OblaRenIME_Main_Package_Name");
        
        setContentView(R.layout.guider_main_layout);
        
        //注册主皮窗口关闭的Receiver
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.oblaren.gbime.keybroad.finish.guider");
		registerReceiver(finishReceiver, filter);
        
		if (ActivityLauncher.isInstalled(this,	mainPackage)) {
			if (ImeChecker.isDefaultIme(this, mainPackage)) {
				launchMain();
			} else {
				openSettings();
			}
		} else {
			openDownload();
		}
		
		// Finishes whatever route was taken, so this screen only passes the user on.
		finish();
    }
    
    @Override
    protected void onDestroy() {
    	unregisterReceiver(finishReceiver);
    	super.onDestroy();
    }
}
