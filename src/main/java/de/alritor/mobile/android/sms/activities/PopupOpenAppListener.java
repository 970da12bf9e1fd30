/*
 * Leaves the popup for the main app: the popup sets the target class on an empty intent through
 * setListIntentClass, starts it, and then finishes itself.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;
import android.view.View;

class PopupOpenAppListener implements android.view.View.OnClickListener 
{
	
	final SMSInstantMessagePopupActivity popupActivity;
	
	PopupOpenAppListener(SMSInstantMessagePopupActivity activity)
	{
		popupActivity=activity;
	}
	
  @Override
  public void onClick(View ignored)
  {
      Intent main = new Intent();
      popupActivity.setListIntentClass(main);
      popupActivity.startActivity(main);
      popupActivity.finish();
    }
}
