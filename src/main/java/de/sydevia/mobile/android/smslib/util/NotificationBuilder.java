package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * This class is just a wrapper for NotificationCompat.Builder which return NotificationBuilder object instead of
 * NotificationCompatBuilder to support fluent interface.
 * 
 */
public class NotificationBuilder extends NotificationCompat.Builder {

	/**
	 * Overrides return NotificationBuilder, so chained calls keep this type and subclasses can
	 * narrow it further.
	 */
	public NotificationBuilder(Context context) {
		super(context);
	}

	@Override
	public NotificationBuilder setWhen(long when) {
		super.setWhen(when);
		return this;
	}

	@Override
	public NotificationBuilder setAutoCancel(boolean autoCancel) {
		super.setAutoCancel(autoCancel);
		return this;
	}

	@Override
	public NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
		super.setOnlyAlertOnce(onlyAlertOnce);
		return this;
	}
	
	@Override
	public NotificationBuilder setNumber(int number) {
		super.setNumber(number);
		return this;
	}
}
