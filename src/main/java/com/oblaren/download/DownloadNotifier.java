/*
 * Keeps one status notification per download URL in a process-wide singleton built on the
 * application context. addEntry gives each URL an id and a custom RemoteViews layout. showStart,
 * refreshProgress, updateState and removeEntry then rewrite that layout and repost it under the
 * same id, each holding one lock over the entry map. The constructor registers a
 * DownloadActionReceiver behind a package-specific permission, and that receiver calls back into
 * these methods as broadcasts arrive. A URL must be added first, because each of these update
 * methods ignores a URL that has no entry.
 */
package com.oblaren.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.oblaren.common.util.app.ActionButtonSupport;
import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;

import java.util.Calendar;
import java.util.HashMap;

public final class DownloadNotifier {
	/**
	 * Null until getInstance(Context) first runs; the no-argument getInstance returns it as is.
	 */
	private static DownloadNotifier instance = null;
	
	private BroadcastReceiver receiver = new DownloadActionReceiver(this);
	
	final Context context;
	
	final String packageName;
	
	private final NotificationManager notificationManager;	
	/**
	 * URL to entry; read and written only inside synchronized(lock). The URL keys are also the url
	 * extras the receiver gets back.
	 */
	private final HashMap<String, NotificationEntry> entries = new HashMap<String, NotificationEntry>();
	private final Object lock = new Object();
	/**
	 * Starts at 0 and grows by one per added entry, never reused. It is both the notification id
	 * and the PendingIntent request code, which keeps each entry's pending intents apart.
	 */
	private int nextId = 0;
	
	final GBHttpFileDownloadManager downloadManager;

	/**
	 * updateState compares its state argument against these strings with equals to choose buttons,
	 * so callers pass these same fields. cancellingText and cancellingTicker load the same
	 * resource key: one is matched as a state, the other is the cancel button label.
	 */
	final String canceledText;
	private final String cancellingText;
	final String cancellingTicker;
	private final String connectingText;
	private final String copyingText;
	final String transferringText;
	final String lackOfMemoryText;
	final String failedText;
	final String finishedText;
	private final String restartText;
	private final String firstTicker;
	
	/**
	 * Written by the receiver on each ATTACHED stage and read by it on later stages.
	 */
	DownloadWorker downloadWorker;
	
	Handler handler = new ProgressHandler(this);
	
	private DownloadNotifier(Context context) {
		// The application context is kept so the long-lived singleton and its registered receiver
		// don't hold a shorter-lived context.
		this.context = context.getApplicationContext();
		this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.downloadManager = GBHttpFileDownloadManager.getInstance();
		this.packageName = this.context.getPackageName();
		this.canceledText = ResourceLoader.getString(this.context, "downloadutils_notification_state_canceled");
		this.cancellingText = ResourceLoader.getString(this.context, "downloadutils_notification_state_cancelling");
		this.lackOfMemoryText = ResourceLoader.getString(this.context, "downloadutils_notification_state_lack_of_memory");
		this.cancellingTicker = ResourceLoader.getString(this.context, "downloadutils_notification_state_cancelling");
		this.connectingText = ResourceLoader.getString(this.context, "downloadutils_notification_state_connecting");
		this.copyingText = ResourceLoader.getString(this.context, "downloadutils_notification_state_copying");
		this.transferringText = ResourceLoader.getString(this.context, "downloadutils_notification_state_transfering");
		this.failedText = ResourceLoader.getString(this.context, "downloadutils_notification_state_failed");
		this.finishedText = ResourceLoader.getString(this.context, "downloadutils_notification_state_finished");
		this.restartText = ResourceLoader.getString(this.context, "downloadutils_notification_state_restart");
		this.firstTicker = ResourceLoader.getString(this.context, "downloadutils_notification_first_ticker");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(GBHttpFileDownloadManager.ACTION_STATUS);
		filter.addAction("com.oblaren.winguo.hybrid3.downloadnotification.action.cancel");
		filter.addAction("com.oblaren.winguo.hybrid3.downloadnotification.action.restart");
		filter.addAction("com.oblaren.winguo.hybrid3.downloadnotification.action.click.notification");
		// Only senders holding "<package>.permission.DOWNLOAD" reach the receiver. With a null
		// scheduler, onReceive runs on the main thread.
		this.context.registerReceiver(this.receiver, filter, this.packageName + ".permission.DOWNLOAD", null);
		
	}
	
	/**
	 * Both buttons start hidden; showStart and updateState reveal the right one later.
	 */
	private Notification buildNotification(int id, String url, Intent intent) {
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.contentView = new RemoteViews(this.context.getPackageName(), R.layout.downloadingviewcompat);
		notification.contentView.setViewVisibility(R.id.cancelButton, View.INVISIBLE);
		notification.contentView.setViewVisibility(R.id.actionButton, View.INVISIBLE);
		setContentIntent(notification, id, url, intent);
		return notification;
	}
	
	/**
	 * The url and packageName extras are exactly what the receiver checks for cancel and restart.
	 */
	private Intent createActionIntent(String url, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("url", url);
		intent.putExtra("packageName", this.packageName);
		return intent;
	}
	
	public static final DownloadNotifier getInstance() {
		return instance;
	}
	
	public static final  DownloadNotifier getInstance(Context context) {
		if (instance == null)
			instance = new DownloadNotifier(context);
		return instance;
	}
	
	/**
	 * With no caller intent, a tap broadcasts the click action with the URL; otherwise it opens
	 * the given activity. Because the request code is the entry id and FLAG_UPDATE_CURRENT is
	 * used, a repeat for the same id replaces the extras.
	 */
	private void setContentIntent(Notification notification, int requestCode, String url, Intent intent) {
		
		if (intent == null) {
			Intent clickIntent = new Intent("com.oblaren.winguo.hybrid3.downloadnotification.action.click.notification");
			clickIntent.putExtra("url", url);
			notification.contentIntent = PendingIntent.getBroadcast(this.context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			notification.contentIntent = PendingIntent.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}
	
	/**
	 * The hour is not padded but the minute is: 9:05 shows "9:05" and 14:30 shows "14:30".
	 */
	private void updateTime(NotificationEntry entry) {
		Calendar calendar = Calendar.getInstance();
		int minute = calendar.get(Calendar.MINUTE);
		String time = calendar.get(Calendar.HOUR_OF_DAY) + ":";
		if (minute < 10)
			time = time + "0";
		String text = time + minute;
		entry.notification.contentView.setTextViewText(R.id.time_text, text);
	}
	
	/**
	 * Negative values are ignored. The stored value is what refreshProgress compares against. For
	 * example, 42 shows "42%" and a bar at 42 of 100.
	 */
	private void updateProgress(NotificationEntry entry, int progress) {
		if (progress < 0)
			return;
		entry.progress = progress;
		RemoteViews views = entry.notification.contentView;
		views.setViewVisibility(R.id.progress_text, View.VISIBLE);
		views.setViewVisibility(R.id.progressbar, View.VISIBLE);
		views.setViewVisibility(R.id.progress_pattern, View.VISIBLE);
		views.setTextViewText(R.id.progress_text, progress + "%");
		views.setProgressBar(R.id.progressbar, 100, progress, false);
	}
	
	/**
	 * Reposts only at 0, at 100, or on a rise of at least one point over the stored value. With 40
	 * stored, 40 and 30 are skipped and 41 is posted.
	 */
	final void refreshProgress(String url, int progress) {
		Logger.logObject(this, "refreshProgress begin...");
		synchronized (this.lock) {
			NotificationEntry entry = this.entries.get(url);
			if (entry != null) {
				if ((progress == 0) || (progress == 100) || (progress - entry.progress >= 1)) {
					updateProgress(entry, progress);
					this.notificationManager.notify(entry.id, entry.notification);
				}
			}
		}
	}
	
	/**
	 * Resets to connecting text, first ticker, current time and 0%. Where action buttons are
	 * supported, the action button becomes a cancel button that broadcasts the cancel action for
	 * this URL.
	 */
	final void showStart(String url) {
		synchronized (this.lock) {
			NotificationEntry entry = this.entries.get(url);
			if (entry != null) {
				if (ActionButtonSupport.isSupported()) {
					entry.notification.contentView.setViewVisibility(R.id.cancelButton, View.INVISIBLE);
					entry.notification.contentView.setViewVisibility(R.id.actionButton, View.VISIBLE);
					entry.notification.contentView.setTextViewText(R.id.actionButton, ResourceLoader.getString(this.context, "downloadutils_notification_cancel_button"));
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, entry.id, createActionIntent(url, "com.oblaren.winguo.hybrid3.downloadnotification.action.cancel"), PendingIntent.FLAG_UPDATE_CURRENT);
					entry.notification.contentView.setOnClickPendingIntent(R.id.actionButton, pendingIntent);
				}
				entry.notification.contentView.setTextViewText(R.id.text1, this.connectingText);
				entry.notification.tickerText = this.firstTicker;
				entry.notification.icon = android.R.drawable.stat_sys_download;
				updateTime(entry);
				updateProgress(entry, 0);
				this.notificationManager.notify(entry.id, entry.notification);
			}
		}
	}
	
	/**
	 * An unknown URL is ignored. The id is not handed out again, since nextId only grows.
	 */
	public final void removeEntry(String url) {
		synchronized (this.lock) {
			NotificationEntry entry = this.entries.get(url);
			if (entry != null) {
				entry.notification = null;
				this.entries.remove(url);
				this.notificationManager.cancel(entry.id);
			}
		}
	}
	
	/**
	 * A null state is ignored. finished hides the progress views and switches to the done icon.
	 * Connecting and transferring leave the buttons alone. The cancelling state shows the cancel
	 * label. Copying and finished hide both buttons. Any other state shows a restart button; for
	 * example failedText with (true, true) gives a done icon, the failed ticker and restart.
	 */
	public void updateState(String url, String state, boolean showTicker, boolean finished) {
		synchronized (this.lock) {
			NotificationEntry entry = this.entries.get(url);
			if (entry != null && state != null) {
				RemoteViews views = entry.notification.contentView;
				if (finished) {
					views.setViewVisibility(R.id.progress_text, View.INVISIBLE);
					views.setViewVisibility(R.id.progressbar, View.INVISIBLE);
					views.setViewVisibility(R.id.progress_pattern, View.INVISIBLE);				
					entry.notification.icon = android.R.drawable.stat_sys_download_done;
				}
				if (showTicker)
					entry.notification.tickerText = state;
				if (ActionButtonSupport.isSupported()) {
					if ((!state.equals(this.connectingText)) && (!state.equals(this.transferringText))) {
						if (state.equals(this.cancellingTicker)) {
							views.setViewVisibility(R.id.actionButton, View.INVISIBLE);
							views.setViewVisibility(R.id.cancelButton, View.VISIBLE);
							entry.notification.contentView.setTextViewText(R.id.cancelButton, this.cancellingText);
						}
						 else if ((state.equals(this.copyingText)) || (state.equals(this.finishedText)))
							{
								views.setViewVisibility(R.id.actionButton, View.INVISIBLE);
								views.setViewVisibility(R.id.cancelButton, View.INVISIBLE);
						} else {
								views.setViewVisibility(R.id.cancelButton, View.INVISIBLE);
								views.setViewVisibility(R.id.actionButton, View.VISIBLE);
								views.setTextViewText(R.id.actionButton, this.restartText);
								views.setOnClickPendingIntent(R.id.actionButton, PendingIntent.getBroadcast(this.context, entry.id, createActionIntent(url, "com.oblaren.winguo.hybrid3.downloadnotification.action.restart"), PendingIntent.FLAG_UPDATE_CURRENT));
							}
					
						
					}
				}
				views.setTextViewText(R.id.text1, state);
				this.notificationManager.notify(entry.id, entry.notification);
				
			}
		}
	}
	
	/**
	 * Returns false and leaves the entry unchanged when the URL is already present. The new entry
	 * is not posted until showStart or another update runs.
	 */
	public final boolean addEntry(String url, int type, String title, Intent intent) {
		synchronized (this.lock) {
			NotificationEntry entry;
			if (this.entries.containsKey(url)) {
				return false;
			}
			entry = new NotificationEntry();
			entry.id = this.nextId;
			entry.text = title;
			entry.notification = buildNotification(entry.id, url, intent);
			entry.notification.contentView.setTextViewText(R.id.text2, title);
			this.entries.put(url, entry);
			this.nextId += 1;
			return true;
		}
	}
	
	

}
