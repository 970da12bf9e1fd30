package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpDelete;

/** Request for deleting a number */
public class DeleteNumberRequest extends NumberRequest {
    private final String phoneNumber;

    public DeleteNumberRequest(AbstractService service, String phoneNumber) {
        super(service);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public NumberOperation getOperation() {
        return NumberVerificationOperation.DELETE_NUMBER;
    }

    /**
     * Same path as CheckNumberRequest. Only the DELETE method tells the server to remove the
     * number instead of checking it.
     */
    @Override
    public NumberRequest2 call() {
        NumberRequest2 response = new NumberRequest2(this.getOperation());
        // configure URI
        Uri.Builder endpointBuilder = this.baseUri(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerified");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");
        endpointBuilder.appendPath(phoneNumber);

        // ensure JSON is returned
        HttpDelete request = new HttpDelete(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");

        this.execute(request, response);
        return response;
    }
}
