/*
 * Sends the VERIFY_NUMBER request: an HTTP POST to
 * NumberVerification/urn:uasaccountid:accountId/<number>. The form-encoded body carries the verify
 * code and, when one was given, a defaultPhoneNumber field. The reply fills a NumberResponse typed
 * by VERIFY_NUMBER.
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

/** Request for entering a verify code for a number */
public class VerifyNumberRequest extends NumberRequest {
    private final String phoneNumber;

    private final String verifyCode;

    private final String defaultPhoneNumber;

    public VerifyNumberRequest(AbstractService service, String phoneNumber, String verifyCode) {
        // Delegates with a null default number, which makes call leave the defaultPhoneNumber
        // field out. In the four-argument form defaultPhoneNumber is third and verifyCode fourth,
        // whereas here the code is third; both are Strings, so mixing them up still compiles.
        this(service, phoneNumber, null, verifyCode);
    }

    public VerifyNumberRequest(AbstractService service, String phoneNumber, String defaultPhoneNumber, String verifyCode) {
        super(service);
        this.phoneNumber = phoneNumber;
        this.verifyCode = verifyCode;
        this.defaultPhoneNumber = defaultPhoneNumber;
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.VERIFY_NUMBER;
    }

    @Override
    public NumberResponse call() throws UnsupportedEncodingException {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberVerification");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");
        endpointBuilder.appendPath(phoneNumber);

        // ensure JSON is returned
        HttpPost request = new HttpPost(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("verifyCode", verifyCode));
        // Only a null value omits the field; any non-null string is sent as given.
        if (this.defaultPhoneNumber != null) {
            parameters.add(new BasicNameValuePair("defaultPhoneNumber", defaultPhoneNumber));
        }
        // For code 123456 and no default number, the body is verifyCode=123456.
        // UrlEncodedFormEntity may throw UnsupportedEncodingException, which call declares.
        request.setEntity(new UrlEncodedFormEntity(parameters));

        this.executeRequest(request, response);
        return response;
    }

}
