/*
 * Relays the two steps of the message text watcher to the popup's handler as message 6: onNext
 * disables the send button and onPrevious enables it.
 */
package de.alritor.mobile.android.sms.activities;

import android.os.Message;

import app.messaging.notify.TwoStepTextWatcher;

class PopupStateListener implements TwoStepTextWatcher.StepListener {

	final SMSInstantMessagePopupActivity popupActivity;
	
	PopupStateListener(SMSInstantMessagePopupActivity activity){
		popupActivity=activity;
	}
	
	 // message 6 updates the send button; arg1 == 1 enables it
	 @Override
    public void onNext()
    {
      // Queued 6 messages are dropped first, so only the latest state reaches the button.
      popupActivity.handler.removeMessages(6);
      popupActivity.handler.sendMessage(Message.obtain(popupActivity.handler, 6,
                                                 2, 0));
    }

    @Override
    public void onPrevious()
    {
      popupActivity.handler.removeMessages(6);
      popupActivity.handler.sendMessage(Message.obtain(popupActivity.handler, 6,
                                                 1, 0));
    }
}
