/*
 * Plain mutable holder for one download's notification state.
 */
package com.oblaren.download;

import android.app.Notification;

/** One download's notification. */
class NotificationEntry {
	int id;
	String text;
	Notification notification;
	int progress;
}
