/*
 * Wraps the library's contact picker so the background SMS receiver is off while this screen is in
 * front and is switched back on when it pauses.
 */
package de.alritor.mobile.android.sms.activities;

import app.sms.ui.ContactSelectionActivity;

public class ContactSelection extends ContactSelectionActivity {

  @Override
  protected void onPause() {
    super.onPause();
    SMSInstantMessagePopupActivity.enableSmsReceiver(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SMSInstantMessagePopupActivity.disableSmsReceiver(this);
  }
}
