/*
 * New-message screen that labels parts as free or paid and keeps the background SMS receiver off
 * while it is shown.
 */
package de.alritor.mobile.android.sms.activities;

import app.sms.ui.AbstractNewMessageActivity;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.ui.CapabilitiesPopup;

public class NewMessage extends AbstractNewMessageActivity {

  @Override
  public CharSequence formatPartCount(int partCount) {
    int freeSmsAvailable = ((CapabilitiesPopup) getCapabilitiesProvider()).getFreeSmsAvailable();
    if (partCount <= freeSmsAvailable) {
      return getString(R.string.newmessage_freeSMS, partCount);
    } else if (freeSmsAvailable > 0) {
      int paySms = partCount - freeSmsAvailable;
      return getString(R.string.newmessage_freeSMS_paySMS, freeSmsAvailable, paySms);
    } else {
      return getString(R.string.newmessage_paySMS, partCount);
    }
  }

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
