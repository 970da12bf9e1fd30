/*
 * Common base for the registration requests, binding BaseRequest to RegistrationCommand and
 * RegistrationResult for the concrete actions.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

public abstract class RegistrationTask extends BaseRequest<RegistrationCommand, RegistrationResult> {

  public RegistrationTask(AbstractService service) {
    super(service);
  }

}
