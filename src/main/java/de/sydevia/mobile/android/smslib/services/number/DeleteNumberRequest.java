/*
 * Sends the DELETE_NUMBER request: an HTTP DELETE on the same
 * NumberVerified/urn:uasaccountid:accountId/<number> path that CheckNumberRequest reads with GET,
 * so only the HTTP method tells the two apart. The reply fills a NumberResponse typed by
 * DELETE_NUMBER.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpDelete;

/** Request for deleting a number */
public class DeleteNumberRequest extends NumberRequest {
    private final String phoneNumber;

    /**
     * Stores the number as given, with no formatting or null check. NumberVerificationService2
     * passes the nationally formatted number, or null if the extra was absent or formatting
     * failed.
     */
    public DeleteNumberRequest(AbstractService service, String phoneNumber) {
        super(service);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.DELETE_NUMBER;
    }

    @Override
    public NumberResponse call() {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerified");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");
        endpointBuilder.appendPath(phoneNumber);

        // ensure JSON is returned
        HttpDelete request = new HttpDelete(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");

        this.executeRequest(request, response);
        return response;
    }
}
