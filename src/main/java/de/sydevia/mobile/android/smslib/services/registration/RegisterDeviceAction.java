/*
 * Registers a device push token for one phone number by posting a UTF-8 form to that number's
 * DeviceRegistration path on the message service. The shared request executor fills the reply into
 * a RegistrationResult.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RegisterDeviceAction extends RegistrationTask {

  private final String deviceToken;
  private final String phoneNumber;

  public RegisterDeviceAction(AbstractService service, String senderNumber, String deviceToken) {
    super(service);
    this.phoneNumber = senderNumber;
    this.deviceToken = deviceToken;
    AppLogger.logVerbose("ActionRegisterDevice", "" + phoneNumber);
  }

  @Override
  public RegistrationCommand getAction() {
    return RegistrationCommand.REGISTER_DEVICE;
  }

  @Override
  public RegistrationResult call() throws UnsupportedEncodingException {
    final RegistrationResult result = new RegistrationResult(getAction());
    // The URL is built by plain string concatenation of the service base URL, the number and the
    // path, so the number goes in without URI encoding.
    final HttpPost httpPost =
        new HttpPost(getServiceUrl(ServiceType.FREEMESSAGE_SERVICE) + phoneNumber
            + "/DeviceRegistration");

    final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
    nameValuePairs.add(new BasicNameValuePair("pushProvider", "ANDROID_GCM"));
    // UrlEncodedFormEntity is where the declared UnsupportedEncodingException can arise; the push
    // provider is always sent as ANDROID_GCM.
    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    httpPost.setHeader("Accept", "application/json");
    executeRequest(httpPost, result);
    return result;
  }

}
