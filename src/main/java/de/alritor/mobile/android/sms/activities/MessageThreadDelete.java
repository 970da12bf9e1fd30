/*
 * Wraps the library thread-delete screen so the background SMS receiver is off while it is in
 * front and is re-enabled on pause.
 */
package de.alritor.mobile.android.sms.activities;

import app.sms.ui.MessageThreadDeleteActivity;

public class MessageThreadDelete extends MessageThreadDeleteActivity {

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
