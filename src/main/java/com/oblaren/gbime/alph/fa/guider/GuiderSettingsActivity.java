/*
 * Walks the user through making the main package the input method, using three rows: enabling it,
 * choosing it as default, and finishing. onWindowFocusChanged reads the current input method state
 * each time the window gains or loses focus, so returning from the system screens activates the
 * right row. Labels from the layout get the main package's app name in place of a placeholder.
 * Leaving the screen, pressing back, or stopping once the package is the default broadcasts the
 * finish action, which each guider screen registers a receiver for.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.oblaren.common.util.config.ConfigReader;
import com.oblaren.common.util.ime.ImeChecker;
import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.gbime.alph.fa.log.Logger;

import java.util.List;

public class GuiderSettingsActivity extends Activity {
	private View firstRow = null;
	private View secondRow = null;
	private View thirdRow = null;
	
	public TextView titleView = null;
	public TextView hintView = null;
	public TextView statusView = null;
	public TextView summaryView = null;
	public TextView detailView = null;
	
	public String mainPackageName;
	/**
	 * Placeholder text that is searched for in each label and replaced with the app name.
	 */
	public String appNameFormat;//用于替换显示的文本
	
	InputMethodManager inputMethodManager;
	
	private View.OnClickListener secondRowClickListener = new ShowImePickerClickListener(this);
	
	private View.OnClickListener firstRowClickListener = new FirstRowClickListener(this);
	
	private BroadcastReceiver finishReceiver = new FinishSettingsReceiver(this);
	
	private void setSecondRowEnabled(boolean enabled) {
		if (enabled) {
			secondRow.setClickable(true);
			secondRow.setOnClickListener(secondRowClickListener);
			secondRow.setBackgroundResource(R.drawable.list_selector_background);
		} else {
			secondRow.setClickable(false);
			secondRow.setOnClickListener(null);
			secondRow.setBackgroundResource(R.drawable.list_selector_background_disable);
		}
	}
	
	private void setThirdRowEnabled(boolean enabled) {
		if (enabled) {
			thirdRow.setClickable(true);
			// A new listener is created each time the row is enabled.
			thirdRow.setOnClickListener(new SendFinishClickListener(this));
			thirdRow.setBackgroundResource(R.drawable.list_selector_background);
		} else {
			thirdRow.setClickable(false);
			thirdRow.setOnClickListener(null);
			thirdRow.setBackgroundResource(R.drawable.list_selector_background_disable);
		}
	}
	
	private final boolean isImeEnabled() {
		boolean imeEnabled = false;
		
        // True when any enabled input method's package equals the main package, ignoring case;
        // false when none does.
        List<InputMethodInfo> enabledImes = inputMethodManager.getEnabledInputMethodList();
        
        for (InputMethodInfo im : enabledImes) {
        	if (mainPackageName.equalsIgnoreCase(im.getPackageName())) {
        		imeEnabled = true;
        		break;
        	}
        }
        
        return imeEnabled;
	}
	
	private void setFirstRowEnabled(boolean enabled) {
		if (enabled) {
			firstRow.setClickable(true);
			firstRow.setOnClickListener(firstRowClickListener);
			firstRow.setBackgroundResource(R.drawable.list_selector_background);
		} else {
			firstRow.setClickable(false);
			firstRow.setOnClickListener(null);
			firstRow.setBackgroundResource(R.drawable.list_selector_background_disable);
		}
	}
	
	/*
	 * 初始化控件
	 * */
	public void initViews(){
		// Must run after mainPackageName is set, because setLabelText reads it.
		appNameFormat = this.getResources().getString(R.string.app_name_format);
		
		titleView = (TextView) findViewById(R.id.title_settings);
		detailView = (TextView) findViewById(R.id.title_detail);
		statusView = (TextView) findViewById(R.id.title_status);
		hintView = (TextView) findViewById(R.id.status_hint);
		summaryView = (TextView) findViewById(R.id.status_summary);
		
		setLabelText(titleView);
		setLabelText(detailView);
		setLabelText(statusView);
		setLabelText(hintView);
		setLabelText(summaryView);
	}
	
	
	/*
	 * 设置控件Label
	 * */
	public void setLabelText(TextView label) {
		// Starts from the text set in the layout.
		String labelText = label.getText().toString();
		
		// Applies only to main packages containing the marker; e.g. "com.oblaren.gbime.alph.xx"
		// gives the key "app_full_name_xx", looked up in this app's strings, else the app's name.
		if(this.mainPackageName.contains("oblaren.gbime.alph.")){
			//替换的字串：
			String packageSuffix = mainPackageName.replace("com.oblaren.gbime.alph.", "");
			String appNameKey = "app_full_name_"+packageSuffix;
			String appName = ResourceLoader.getString(this, appNameKey);
			if (appName == null)
				appName = this.getResources().getString(R.string.app_name);
		
			//格式：
			labelText = labelText.replace(appNameFormat, appName);
		}
		
		label.setText(labelText);
	}
	
    @Override
    protected void onCreate(Bundle savedState) {
    	// Read first because initViews, called below, uses it to build the labels.
    	mainPackageName = ConfigReader.getValue(this, "OblaRenIME_Main_Package_Name");
    	Logger.logObject(this, "mMainIMEPackageName: " + mainPackageName);
    	
    	// Must come before setContentView, as Android requires for window features.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedState);
        setContentView(R.layout.guider_set_layout);
        
        inputMethodManager = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        
        firstRow = findViewById(R.id.first_row);
        secondRow = findViewById(R.id.second_row);
        thirdRow = findViewById(R.id.third_row);
        
        // Only the first row starts out clickable; the others wait for the first focus change to
        // set their state.
        firstRow.setOnClickListener(firstRowClickListener);
        
        secondRow.setClickable(false);
        thirdRow.setClickable(false);
        
        //初始化控件
        initViews();
        
        //注册finish接收器
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.oblaren.gbime.keybroad.finish.guider");
		registerReceiver(finishReceiver, filter);
    }
	
	@Override
	protected void onDestroy() {
		// Closing this screen also tells the other guider screens to close.
		Intent intent = new Intent();
		intent.setAction("com.oblaren.gbime.keybroad.finish.guider");
		sendBroadcast(intent);
		
		unregisterReceiver(finishReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back broadcasts finish, and the default back handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction("com.oblaren.gbime.keybroad.finish.guider");
			sendBroadcast(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Once the main package is the default, stopping this screen signals every guider screen
		// to close.
		if (ImeChecker.isDefaultIme(this, mainPackageName)) {
			Intent intent = new Intent();
			intent.setAction("com.oblaren.gbime.keybroad.finish.guider");
			sendBroadcast(intent);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		boolean imeEnabled = isImeEnabled();
		boolean imeDefault = ImeChecker.isDefaultIme(this, mainPackageName);
		// Row states: when the package is not enabled only row one is active. When it is enabled
		// but not the default only row two is active. When it is the default row three is active,
		// plus row one if the package is missing from the enabled list.
		setFirstRowEnabled(!imeEnabled);
		setSecondRowEnabled(imeEnabled && !imeDefault);
		setThirdRowEnabled(imeDefault);
	}
}
