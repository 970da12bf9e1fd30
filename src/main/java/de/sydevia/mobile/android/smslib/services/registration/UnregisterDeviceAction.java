/*
 * Removes a phone number's device registration by sending an HTTP DELETE with no body to that
 * number's DeviceRegistration path on the message service. The shared executor fills the reply
 * into a RegistrationResult.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpDelete;

public class UnregisterDeviceAction extends RegistrationTask {

  private final String phoneNumber;

  public UnregisterDeviceAction(AbstractService service, String senderNumber) {
    super(service);
    phoneNumber = senderNumber;
    AppLogger.logVerbose("ActionUnregisterDevice", "" + senderNumber);
  }

  @Override
  public RegistrationCommand getAction() {
    return RegistrationCommand.UNREGISTER_DEVICE;
  }

  @Override
  public RegistrationResult call() {
    final RegistrationResult result = new RegistrationResult(getAction());
    // As in the register action, the URL is plain string concatenation, so the number goes in
    // without encoding.
    final HttpDelete delete =
        new HttpDelete(getServiceUrl(ServiceType.FREEMESSAGE_SERVICE) + phoneNumber
            + "/DeviceRegistration");
    executeRequest(delete, result);
    return result;
  }

}
