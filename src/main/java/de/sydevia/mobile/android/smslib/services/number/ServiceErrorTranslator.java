package de.sydevia.mobile.android.smslib.services.number;

import android.content.Context;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.services.IServiceErrorTranslator;
import de.sydevia.mobile.android.smslib.services.ServiceError;

/**
 * Gives messages for three submit-number errors. Any other error returns null so a different
 * translator can handle it.
 */
public class ServiceErrorTranslator implements IServiceErrorTranslator {

  @Override
  public CharSequence getErrorMessageFor(Context context, ServiceError error, CharSequence baseErrorMessage) {
    // Initialize error message with baseErrorMessage and a separating whitespace if it is not null
    StringBuilder errorMessage = new StringBuilder();

    // Example: a base of "Failed" starts the result as "Failed ", and the specific message text is
    // appended directly after it.
    if (baseErrorMessage != null) {
      errorMessage.append(baseErrorMessage).append(" ");
    }

    if (ActionSubmitNumber.ERROR_MNP_PHONE_NUMBER_DEPRECATED.equals(error)) {
      errorMessage.append(context.getString(R.string.service_error_phone_number_mnp_deprecated));
    } else if (ActionSubmitNumber.ERROR_PHONE_NUMBER_LIMIT.equals(error)) {
      errorMessage.append(context.getString(R.string.service_error_limit_reached_active_numbers));
    } else if (ActionSubmitNumber.ERROR_PHONE_NUMBER_BLOCKED.equals(error)) {
      errorMessage.append(context.getString(R.string.service_error_phone_number_blocked));
    } else {
      // we don't handle this error here
      errorMessage = null;
    }

    return errorMessage != null ? errorMessage.toString() : null;
  }

  @Override
  public boolean isServiceSpecific() {
    return true;
  }

  @Override
  public CharSequence getAdditionalExplanation(Context context, ServiceError error, int additionalExplanationCode) {
    // not implemented yet
    return null;
  }

}
