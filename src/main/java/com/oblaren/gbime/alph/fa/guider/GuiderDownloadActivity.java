/*
 * Guides the user to download the main package. onCreate reads the download URL, file name and
 * main package from config, builds the prompt text, starts the download manager and registers
 * receivers for download status, guider finish and download result. Each onStart resets the screen
 * and broadcasts a download request carrying the URL. The click listener, progress listener,
 * handler and receivers all get this activity, and updateProgress, showProgress and
 * setDownloadEnabled drive the button and a progress bar whose fill width grows with the
 * percentage. It moves on to the settings guide once the main package is installed, and it
 * finishes when that package is the default input method.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblaren.download.DownloadErrors;
import com.oblaren.download.DownloadNotifier;
import com.oblaren.network.ActivityCallback;
import com.oblaren.common.util.app.ActivityLauncher;
import com.oblaren.common.util.config.ConfigReader;
import com.oblaren.common.util.ime.ImeChecker;
import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

public class GuiderDownloadActivity extends Activity {
	
	private Button downloadButton;
	private ImageView progressFill;
	private ImageView progressTrack;
	private TextView percentText;
	private TextView contentText;
	String downloadUrl;
	String fileName;
	String mainPackageName;
	/**
	 * Multiplied by 10 this gives 100, the percentage span that the progress bar is divided into.
	 */
	final int progressMax = 10;
	/**
	 * Pixels per percent, computed lazily from the track width; 0 means it has not been computed
	 * yet.
	 */
	private int progressStep = 0;
	/**
	 * Pixels left over after dividing the track width, minus 10, by 100.
	 */
	private int progressRemainder = 0;
	/**
	 * Half of what the remainder falls short of 100. From this percent on, one extra pixel per
	 * percent is added.
	 */
	private int progressOffset = 0;
	
	private View.OnClickListener clickListener = new DownloadClickListener(this);
	
	ActivityCallback doneCallback = new DownloadProgressListener(this);

	Handler handler = new DownloadHandler(this);

	private final void loadTexts() {
		//Url name of package
		downloadUrl = ConfigReader.getValue(this, "OblaRenIME_Main_Package_Download_URL");
		
		//File name of package
		fileName = ConfigReader.getValue(this, "OblaRenIME_Main_Package_File_Name");
		
		// Load app name.
		String appNamePrefix = "app_full_name_";
		// The app-name key ends with the last segment of this app's package, so a package ending
		// in .foo gives app_full_name_foo.
		String packageName = getApplicationContext().getPackageName();
		String suffix = packageName.substring(packageName.lastIndexOf(".")+1);
		String fullAppNameKey = appNamePrefix + suffix;
		String fullAppName = ResourceLoader.getString(this, fullAppNameKey);
		
		String firstPart = ResourceLoader.getString(this, "guider_download_content_first");
		String secondPart = ResourceLoader.getString(this, "guider_download_content_second");
		
		// If none found, use small app name.
		if (fullAppName == null) {
			fullAppName = ResourceLoader.getString(this, "app_name");
		}
		
		// The name follows the first part after a space and runs straight into the second part.
		contentText.setText(firstPart + " " + fullAppName + secondPart);
		
	}
	
	void updateProgress(int prog) {
		if(progressFill != null && percentText != null) {
			showProgress(true);
			int width = 0;
			// At 0 the track and percent text are shown, but the fill is hidden with width 0.
			if(prog == 0) {
				setProgressVisible(false);
				width = 0;
			} else {
				width = computeProgressWidth(prog);
			}
			
			// Resizes the fill view itself, and requestLayout makes the new width take effect.
			progressFill.getLayoutParams().width = width;
			progressFill.requestLayout();
			percentText.setText(prog + "%");
		}
			
	}
	
	void setDownloadEnabled(boolean enabled) {
		// With true the button stops taking clicks and shows the pause text. With false it is
		// clickable again and shows the download text.
		if(enabled) {
			downloadButton.setOnClickListener(null);
			downloadButton.setClickable(false);
			downloadButton.setText(getResources().getText(R.string.download_button_pause));
		} else {
			downloadButton.setClickable(true);
			downloadButton.setOnClickListener(clickListener);
			downloadButton.setText(getResources().getText(R.string.download_button_text));
		}
	}
	
	
	/***
	 * 根据不同的进度，设置头部移动的长度
	 * 
	 * @param progress，当前进度
	 * @return 设置progressFill的长度
	 */
	private int computeProgressWidth(int progress) {
		setProgressVisible(true);
		int width = 0;
		
		// Computed on first use because it needs the track's measured width, which is known only
		// after layout.
		if (progressStep == 0) {
			computeProgressStep();
		}
		
		int progressHead = 10;
		// The 10 pixels of progressHead are always part of the width. For example, a 370 pixel
		// track gives step 3, remainder 60 and offset 20, so at 50% the width is 3*50+10+(50-20) =
		// 190.
		width =  (progressStep * progress) + progressHead;
		
		// Between offset and 100-offset one remainder pixel is added per percent, and from
		// 100-offset on the added amount is capped at the full remainder. So at 100% the width is
		// 300+10+60 = 370, the track width. Below offset nothing is added.
		if (progressOffset <= progress) {
			if (progress < progressMax * 10 - progressOffset) {
				width += (progress - progressOffset);
			} else {
				width += (progressMax * 5 - progressOffset) * 2;
			}
		} 
		
		return width;
	}
	
	private final void checkInstalled() {
		if (ActivityLauncher.isInstalled(this,
				mainPackageName)) {
			// Skips the download when the main package is already installed.
			openSettings();
		}
	}
	
	/**
	 * 
	 * @param show 是否需要显示进度头
	 */
	void showProgress(boolean show) {
		// The button and the progress views swap places, so showing progress hides the button.
		downloadButton.setVisibility(show?View.INVISIBLE:View.VISIBLE);
		setProgressVisible(show);
		progressTrack.setVisibility(show?View.VISIBLE:View.INVISIBLE);
		percentText.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	}
	
	private final void openSettings() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, GuiderSettingsActivity.class);
		startActivity(intent);
	}
	
	private BroadcastReceiver statusReceiver = new DownloadStageReceiver(this);
	private BroadcastReceiver finishReceiver = new DownloadFinishReceiver(this);
	private BroadcastReceiver resultReceiver = new DownloadResultReceiver(this);
	
	private void setProgressVisible(boolean visible) {
		progressFill.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}
	
	final void computeProgressStep() {
		// Must run after layout because it reads the measured width. With a track under 110 pixels
		// the step stays 0 and is recomputed on each update.
		progressStep = (progressTrack.getMeasuredWidth() - 10)/(progressMax * 10);
		progressRemainder = (progressTrack.getMeasuredWidth() - 10) % (progressMax * 10);
		progressOffset = (progressMax * 10 - progressRemainder) / 2;
		Logger.logObject(this, "jdoe mProgressStep: " + progressStep);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logObject(this, "onCreate");
		// Read before the window is built because the lifecycle methods check this package.
		mainPackageName = ConfigReader.getValue(this, "OblaRenIME_Main_Package_Name");
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guider_download_layout);
		
		downloadButton = (Button)findViewById(R.id.download_button);
		progressFill = (ImageView)findViewById(R.id.progress_fill);
		progressTrack = (ImageView)findViewById(R.id.progress_track);
		percentText = (TextView)findViewById(R.id.percent_text);
		contentText = (TextView)findViewById(R.id.content_text);
		
		// The download manager and its helpers are set up with the application context before any
		// receiver can get a broadcast.
		GBHttpFileDownloadManager.init(getApplicationContext());
		GBHttpFileDownloadManager.getInstance().start();
		DownloadNotifier.getInstance(getApplicationContext());
		DownloadErrors.init(getApplicationContext());
		
		showProgress(false);
		loadTexts();
		
		//注册状态接收器
		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction(GBHttpFileDownloadManager.ACTION_STATUS);
		// Status broadcasts are delivered only from senders holding this package's DOWNLOAD
		// permission.
		registerReceiver(statusReceiver, statusFilter, getPackageName() + ".permission.DOWNLOAD", null);
		
		//注册退出接收器
		IntentFilter finishFilter = new IntentFilter();
		finishFilter.addAction("com.oblaren.gbime.keybroad.finish.guider");
		registerReceiver(finishReceiver, finishFilter);
		
		//注册下载结果接收器
		IntentFilter resultFilter = new IntentFilter();
		resultFilter.addAction("com.oblaren.gbime.keybroad.download.result");
		registerReceiver(resultReceiver, resultFilter);
		
		
		// Leaves the screen with the button shown and clickable.
		showProgress(false);
		setDownloadEnabled(false);
	}
	
	@Override
	protected void onDestroy () {
		Intent intent = new Intent();
		intent.setAction("com.oblaren.gbime.keybroad.finish.guider");
		// Tells the other guider screens to close before this screen removes its receivers.
		sendBroadcast(intent);
		// A failed unregister is printed and skipped, so super.onDestroy still runs.
		try{
			unregisterReceiver(resultReceiver);
			unregisterReceiver(statusReceiver);
			unregisterReceiver(finishReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {

		// Checked on every resume, so coming back after an install moves on to the settings guide.
		checkInstalled();
		super.onResume();
	}


	@Override
	protected void onStart() {
		// Each start resets the screen and asks for the download again, using the URL read in
		// onCreate.
		showProgress(false);
		setDownloadEnabled(false);
		
		Intent startIntent = new Intent();
		startIntent.setAction("com.oblaren.gbime.keybroad.download.request");
		
		startIntent.putExtra("DownloadUrl", downloadUrl);
		sendBroadcast(startIntent);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Closes this screen once the main package is the default input method.
		if (ImeChecker.isDefaultIme(this, mainPackageName)) {
			finish();
		}
	}

}
