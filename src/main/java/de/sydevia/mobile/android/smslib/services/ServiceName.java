/*
 * Defines three service names, each with a display string that toString returns; fromString maps a
 * string back to its constant ignoring case, or returns null when none matches.
 */
package de.sydevia.mobile.android.smslib.services;

public enum ServiceName {
  SMS_SUBMISSION_SERVICE("SmsSubmissionService"), FREEMESSAGE_SERVICE("FreeMessageService"), NUMBER_VERIFICATION_SERVICE("NumberVerificationService");

  private final String name;

  ServiceName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  public static ServiceName fromString(String name) {
    for (ServiceName serviceName : ServiceName.values()) {
      if(serviceName.toString().equalsIgnoreCase(name)) {
        return serviceName;
      }
    }
    return null;
  }
}
