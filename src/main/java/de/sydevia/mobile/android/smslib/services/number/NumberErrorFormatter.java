/*
 * Turns three number-service error codes (deprecated MNP, the active-number limit and a blocked
 * number) into localized message text, with any server message placed in front; any other code
 * gives null, and formatCode gives null for every input.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Context;

import app.resources2.StringResources;

import de.sydevia.mobile.android.smslib.services.ErrorMessageFormatter;
import de.sydevia.mobile.android.smslib.services.ServiceError;

public class NumberErrorFormatter implements ErrorMessageFormatter {

  @Override
  public boolean isHtml() {
    return true;
  }

  @Override
  public CharSequence formatMessage(Context context, ServiceError errorCode,
      CharSequence errorMessage) {
    final StringBuilder sb = new StringBuilder();
    // A non-null server message becomes a leading space plus the message, so "X" with the blocked
    // code gives " X" followed directly by the blocked-number string.
    if (errorMessage != null) {
      sb.append(" ").append(errorMessage);
    }
    int res = 0;
    if (SubmitNumberRequest.MNP_DEPRECATED_ERROR.equals(errorCode)) {
      res = StringResources.service_error_phone_number_mnp_deprecated;
    }
    else if (SubmitNumberRequest.LIMIT_ERROR.equals(errorCode)) {
      res = StringResources.service_error_limit_reached_active_numbers;
    }
    else if (SubmitNumberRequest.BLOCKED_ERROR.equals(errorCode)) {
      res = StringResources.service_error_phone_number_blocked;
    }
    else {
      return null;
    }
    return sb.append(context.getString(res)).toString();
  }

  @Override
  public CharSequence formatCode(Context context, ServiceError error, int code) {
    return null;
  }

}
