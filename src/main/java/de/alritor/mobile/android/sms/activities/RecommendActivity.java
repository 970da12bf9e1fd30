/*
 * Wraps the library recommend screen so the background SMS receiver is off while it is shown and
 * is re-enabled on pause.
 */
package de.alritor.mobile.android.sms.activities;

public class RecommendActivity extends app.sms.ui.RecommendActivity {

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
