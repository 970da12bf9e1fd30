/*
 * Handles the popup's send button by calling checkSuperCalled when the popup holds a chat intent;
 * for any other intent it throws IllegalStateException.
 */
package de.alritor.mobile.android.sms.activities;

import android.view.View;

class PopupSendButtonListener implements android.view.View.OnClickListener {

	final SMSInstantMessagePopupActivity popupActivity;
	
	PopupSendButtonListener(SMSInstantMessagePopupActivity activity){
		popupActivity=activity;
	}
	
 @Override
 public void onClick(View arg0) {
    if (popupActivity.isChatIntent()) {
      popupActivity.checkSuperCalled();
    }
    else {
      throw new IllegalStateException("Not SMS... how could that happen!?");
    }
  }
}
