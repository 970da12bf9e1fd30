/*
 * A length counter for the popup's message field: on each edit it does the base counting and also
 * hides the sending-error indicator.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Context;
import android.widget.TextView;

import app.messaging.notify.SmsLengthCounter;
import app.messaging.notify.TwoStepTextWatcher;

class PopupTextWatcher extends SmsLengthCounter 
{
	
	final SMSInstantMessagePopupActivity popupActivity;
	 
	 PopupTextWatcher(SMSInstantMessagePopupActivity activity,
				Context context,
				SmsLengthCounter.PartCountFormatter formatter,
				TextView lengthView,
				TextView partsView,
				TwoStepTextWatcher.StepListener listener)
	 {
		super(context, formatter, lengthView, partsView, listener);
		popupActivity=activity;
			
	 } 
	
	 @Override
	 public void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	      // The base class runs first, so the length and part views update before the error
	      // indicator is changed.
	      super.onTextChanged(s, start, before, count);
	      // setErrorSendingVisible is called only while an error is shown, not on every keystroke.
	      if (popupActivity.errorSending)
	      {
	         popupActivity.setErrorSendingVisible(false);
	      }
	     
	    }
}
