/*
 * Names the registration actions and maps them to and from intent action strings. The two C2DM
 * commands use fixed platform action names, while the others get the app's action prefix each time
 * toString() is called.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

public enum RegistrationCommand implements ServiceFault {
  REGISTER_C2DM("com.google.android.c2dm.intent.REGISTER"),
  UNREGISTER_C2DM("com.google.android.c2dm.intent.UNREGISTER"),

  CHECK_REGISTRATION("RegistrationService.CHECK_REGISTRATION"),
  REGISTER_DEVICE("RegistrationService.REGISTER_DEVICE"),
  UNREGISTER_DEVICE("RegistrationService.UNREGISTER_DEVICE");

  public static RegistrationCommand fromAction(String action) {
    for (RegistrationCommand m : values()) {
      // Matching goes through toString(), so a lookup only succeeds under the same prefix that
      // built the intent action; an unknown action gives null.
      if (m.toString().equals(action)) {
        return m;
      }
    }
    return null;
  }

  private RegistrationCommand(String action) {
    this.action = action;
  }

  private String action; // base action

  @Override
  public String toString() {
    if (this == REGISTER_C2DM)
      return REGISTER_C2DM.action;
    if (this == UNREGISTER_C2DM)
      return UNREGISTER_C2DM.action;
    return AppConstants.getInstance().getActionPrefix() + action;
  }

}
