/*
 * Watches SMS content for the popup and asks the popup's handler to refresh the unread count on
 * each change.
 */
package de.alritor.mobile.android.sms.activities;

import android.database.ContentObserver;
import android.os.Handler;

class PopupSmsObserver extends ContentObserver 
{
	final SMSInstantMessagePopupActivity popupActivity;
	
	PopupSmsObserver(SMSInstantMessagePopupActivity activity, Handler handler)
	{
		super(handler);
		popupActivity = activity;
	}
	// posts the content-change message (77) to the popup's handler
	@Override
	public void onChange(boolean selfChange)
    {
      // Each change queues its own message one second later, and earlier ones are not removed, so
      // a burst of changes runs the unread query once per change.
      popupActivity.handler.sendEmptyMessageDelayed(77, 1000L);
    }
}
