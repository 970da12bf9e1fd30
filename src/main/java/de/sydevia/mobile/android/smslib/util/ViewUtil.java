/*
 * Holds a static notification-style helper that leaves the notification unchanged.
 */
package de.sydevia.mobile.android.smslib.util;

import android.app.Notification;

public final class ViewUtil {

	public static void setDefaultNotificationStyle(Notification notification) {
	}
	
}
