/*
 * Runs on the popup activity's Handler and turns numbered messages into UI work: 6 sets the send
 * button, 66 refreshes the new-message count, 77 re-reads the unread count after an SMS change,
 * and 78 ends the popup after a fetch timeout. PopupStateListener posts 6 and PopupSmsObserver
 * posts 77. Returning false for any other code lets the Handler's own handleMessage process it.
 */
package de.alritor.mobile.android.sms.activities;

import android.Manifest;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import app.sms.ui.SmsApplication;
import app.messaging.notify.AppLogger;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.alritor.mobile.android.sms.R;

import java.util.concurrent.TimeoutException;

class PopupMessageHandler implements Handler.Callback 
{
	final SMSInstantMessagePopupActivity popupActivity;
	
	PopupMessageHandler(SMSInstantMessagePopupActivity activity)
	{
		popupActivity = activity;
	}
    @Override
    public boolean handleMessage(Message m)
    {
      AppLogger.logVerbose(SMSInstantMessagePopupActivity.TAG2, "Handling message with: " + m);
      boolean consumed = true;
      switch (m.what) {
        case 6:
        {
          // send button state
          popupActivity.sendButton.setEnabled((m.arg1 == 1) ? true : false);
          break;
        }
        case 66: {
          // refresh messages
          popupActivity.updateNewMessagesCount();
          break;
        }
        case 77: {
          // SMS content changed
          if (SmsUtils.hasPermission(popupActivity.getHelper(), Manifest.permission.READ_SMS)) {
        	  popupActivity.unreadCount = SmsQueries.getUnreadCount(popupActivity.getContentResolver());
        	  popupActivity.updateNewMessagesCount();
          }
          break;
        }
        case 78: {
          // fetching timed out
        	popupActivity.loadingProgressBar.setVisibility(View.GONE);
          // The timeout is reported to the application as a crash, the user gets a toast, and the
          // popup then finishes.
          SmsApplication x = SmsApplication.getInstance();
          x.reportCrash(new TimeoutException("Couldn't fetch new FM in pop-up."));
          Toast.makeText(popupActivity, R.string.sms_popup_fetch_fm_timeout, 2).show();
          
          popupActivity.finish();
          break;
        }
        default: {
          consumed = false;
        }
      }
      return consumed;
    }
 
  
}
