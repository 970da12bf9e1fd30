/*
 * Sends the GET_NUMBERS request: an HTTP GET on NumberVerified/urn:uasaccountid:accountId with no
 * number segment, so it addresses the account rather than one number. The reply fills a
 * NumberResponse typed by GET_NUMBERS.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpGet;

/** Request for getting the verified numbers of an account */
public class GetNumbersRequest extends NumberRequest {
    public GetNumbersRequest(AbstractService service) {
        super(service);
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.GET_NUMBERS;
    }

    @Override
    public NumberResponse call() {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerified");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");

        // ensure JSON is returned
        HttpGet request = new HttpGet(endpointBuilder.build().toString());
        // SetDefaultNumberRequest posts to this same path; this class differs by using GET and
        // sending no body.
        request.setHeader("Accept", "application/json");

        this.executeRequest(request, response);
        return response;
    }
}
