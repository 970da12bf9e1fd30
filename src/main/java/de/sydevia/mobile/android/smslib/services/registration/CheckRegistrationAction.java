/*
 * Builds the registration-check request for one or several phone numbers against the message
 * service and passes it, with a result object, to the shared request executor. One number is
 * checked with a GET on that number's DeviceRegistration path. Several numbers are posted as a
 * form to the DeviceRegistration collection filtered to registered entries, and the result is
 * switched to mode 3.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.net.Uri;

import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class CheckRegistrationAction extends RegistrationTask {

  private final String phoneNumber;
  private final String[] phoneNumbers;

  public CheckRegistrationAction(AbstractService service, String phoneNumber) {
    // The single-number form passes no sender and wraps the number in a one-element array, which
    // selects the GET branch in call().
    this(service, null, new String[] { phoneNumber });
  }

  public CheckRegistrationAction(AbstractService service, String senderPhoneNumber,
      String[] phoneNumbers) {
    super(service);
    this.phoneNumber = senderPhoneNumber;
    this.phoneNumbers = phoneNumbers;
    AppLogger.logVerbose("ActionCheckRegistration", "" + Arrays.toString(phoneNumbers));
  }

  @Override
  public RegistrationCommand getAction() {
    return RegistrationCommand.CHECK_REGISTRATION;
  }

  @Override
  public RegistrationResult call() throws UnsupportedEncodingException {
    final RegistrationResult result = new RegistrationResult(getAction());
    final Uri.Builder serviceUri = getServiceUrl(ServiceType.FREEMESSAGE_SERVICE).buildUpon();
    serviceUri.appendEncodedPath("");
    HttpUriRequest request;

    // For example, ["a", "b"] takes the POST branch with one "phonenumber" form field per entry,
    // while ["a"] appends "a" as a path segment before "DeviceRegistration".
    if (phoneNumbers.length > 1) {
      serviceUri.appendEncodedPath("DeviceRegistration");
      serviceUri.appendQueryParameter("!filter", "registered");
      final HttpPost httpPost = new HttpPost(serviceUri.build().toString());
      request = httpPost;
      // mode 3: requested numbers missing from the server result are reported as not registered
      result.setMode((byte) 3);
      final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      for (String phone : phoneNumbers) {
        nameValuePairs.add(new BasicNameValuePair("phonenumber", phone));
      }
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      httpPost.setHeader("Accept", "application/json");
    }
    else if (phoneNumbers.length == 1) {
      serviceUri.appendEncodedPath(phoneNumbers[0]).appendEncodedPath("DeviceRegistration");
      request = new HttpGet(serviceUri.build().toString());
    }
    else {
      // An empty array is rejected before any request is built.
      throw new IllegalStateException("There are no numbers to verify!?");
    }
    // The requested numbers travel with the result so that RegistrationResult can report numbers
    // the server leaves out of its reply.
    result.setNumbers(phoneNumbers);
    executeRequest(request, result);
    return result;
  }

}
