/*
 * Statistics event for a sent message. addTo sets page "sent", the user level, the validated
 * username, and the fixed string flags "smsapp_sms" = "1" and "smsapp_twitter" = "0".
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;

final class SmsSentEvent implements StatisticsEvent {

  @Override
  public final void addTo(final Intent aIntent) {
    final Data data = Data.getInstance();
    final CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
    // These are the same common extras as the other events; only the page and the flags differ.
    aIntent.putExtra("page", "sent");
    aIntent.putExtra("smsapp_ul", data.userlevel);
    aIntent.putExtra("email", cfv.getValidUser(CredentialLocker.getUsername()));
    aIntent.putExtra("smsapp_sms", "1");
    aIntent.putExtra("smsapp_twitter", "0");
  }
}
