/*
 * Sends the SET_DEFAULT_NUMBER request: an HTTP POST to NumberVerified/urn:uasaccountid:accountId.
 * The chosen number travels in a form-encoded body under defaultPhoneNumber rather than in the
 * path. The reply fills a NumberResponse typed by SET_DEFAULT_NUMBER.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/** Request for setting a number as the default number of an account */
public class SetDefaultNumberRequest extends NumberRequest {
    private final String defaultPhoneNumber;

    /**
     * Stores the number unchecked. VerifyNumberRequest can send the same defaultPhoneNumber field
     * along with a verify code.
     */
    public SetDefaultNumberRequest(AbstractService service, String defaultPhoneNumber) {
        super(service);
        this.defaultPhoneNumber = defaultPhoneNumber;
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.SET_DEFAULT_NUMBER;
    }

    @Override
    public NumberResponse call() throws UnsupportedEncodingException {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerified");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");

        // ensure JSON is returned
        HttpPost request = new HttpPost(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");
        // add parameters
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("defaultPhoneNumber", defaultPhoneNumber));
        // UrlEncodedFormEntity encodes the pair as application/x-www-form-urlencoded, so
        // 0301234567 gives defaultPhoneNumber=0301234567. Its constructor can throw
        // UnsupportedEncodingException, which is why call declares it.
        request.setEntity(new UrlEncodedFormEntity(parameters));

        this.executeRequest(request, response);
        return response;
    }
}
