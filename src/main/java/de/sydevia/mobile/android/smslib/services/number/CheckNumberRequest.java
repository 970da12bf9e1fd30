/*
 * Sends the CHECK_NUMBER request: an HTTP GET on the number verification service URL extended with
 * the segments NumberVerified, the literal urn:uasaccountid:accountId and the phone number. The
 * reply fills a NumberResponse typed by CHECK_NUMBER.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpGet;

/** Request for requesting information about whether or not a number is verified for an account */
public class CheckNumberRequest extends NumberRequest {
    private final String phoneNumber;

    public CheckNumberRequest(AbstractService service, String phoneNumber) {
        super(service);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.CHECK_NUMBER;
    }

    @Override
    public NumberResponse call() {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerified");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");
        // appendPath percent-encodes the number as one segment, so +49301234 becomes %2B49301234.
        // The urn segment above is appended as given, keeping its colons.
        endpointBuilder.appendPath(phoneNumber);

        // ensure JSON is returned
        HttpGet request = new HttpGet(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");
        this.executeRequest(request, response);
        return response;
    }
}
