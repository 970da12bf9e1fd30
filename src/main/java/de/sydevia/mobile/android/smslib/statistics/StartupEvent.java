/*
 * Statistics event for app startup. addTo puts page "startup", the user level from Data, and the
 * username from CredentialLocker after passing it through the format validator's getValidUser.
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;

final class StartupEvent implements StatisticsEvent {

  @Override
  public final void addTo(final Intent aIntent) {
    final Data data = Data.getInstance();
    final CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
    aIntent.putExtra("page", "startup");
    aIntent.putExtra("smsapp_ul", data.userlevel);
    aIntent.putExtra("email", cfv.getValidUser(CredentialLocker.getUsername()));
  }
}
