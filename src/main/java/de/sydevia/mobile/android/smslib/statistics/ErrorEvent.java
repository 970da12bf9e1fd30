/*
 * Statistics event for an error. addTo fills a service intent with page "error", the user level,
 * the validated username as "email", and the error code given at construction.
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;

final class ErrorEvent implements StatisticsEvent {
  
  /**
   * The code is fixed when the event is created, so a queued event still reports that code when it
   * is sent later.
   */
  private final int mGmxErrorCode;
  
  public ErrorEvent(final int aGmxErrorCode) {
    mGmxErrorCode = aGmxErrorCode;
  }

  @Override
  public final void addTo(final Intent aIntent) {
    final Data data = Data.getInstance();
    final CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
    aIntent.putExtra("page", "error");
    aIntent.putExtra("smsapp_ul", data.userlevel);
    aIntent.putExtra("email", cfv.getValidUser(CredentialLocker.getUsername()));
    aIntent.putExtra("smsapp_errid", mGmxErrorCode);
  }
}
