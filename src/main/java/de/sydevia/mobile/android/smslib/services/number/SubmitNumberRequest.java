/*
 * Sends the SUBMIT_NUMBER request: an HTTP POST to
 * NumberSubmission/urn:uasaccountid:accountId/<number>. Its form body carries the app's SMS label,
 * its app id and whether this is a resend, and the reply fills a NumberResponse typed by
 * SUBMIT_NUMBER. The class also publishes ServiceError constants tied to this operation.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/** Request for submitting a number for verification */
public class SubmitNumberRequest extends NumberRequest {

    /**
     * Each error constant pairs a detail string with an HTTP status and the SUBMIT_NUMBER
     * operation. All use 400 except MNP_DEPRECATED_ERROR, which uses HttpStatus.SC_FORBIDDEN
     * (403).
     */
    public static final ServiceError BLOCKED_ERROR = ServiceError.ofDetail("PHONE_NUMBER_BLOCKED", 400, NumberVerificationOperation.SUBMIT_NUMBER);

    public static final ServiceError LIMIT_ERROR = ServiceError.ofDetail("PHONE_NUMBER_LIMIT", 400, NumberVerificationOperation.SUBMIT_NUMBER);

    public static final ServiceError ILLEGAL_ARGUMENT_ERROR = ServiceError.ofDetail(
        "ILLEGAL_ARGUMENT",
        400,
        NumberVerificationOperation.SUBMIT_NUMBER);

    public static final ServiceError FORMAT_ERROR = ServiceError.ofDetail("PHONE_NUMBER_FORMAT", 400, NumberVerificationOperation.SUBMIT_NUMBER);

    public static final ServiceError MNP_DEPRECATED_ERROR = ServiceError.ofDetail(
        "MNP_PHONE_NUMBER_DEPRECATED",
        HttpStatus.SC_FORBIDDEN,
        NumberVerificationOperation.SUBMIT_NUMBER);

    private final String phoneNumber;

    private final boolean resend;

    /** Create a new request for submitting the specified phone number; with resend
     * indicating whether the submission is repeated
     */
    public SubmitNumberRequest(final AbstractService service, final String phoneNumber, final boolean resend) {
        super(service);
        this.phoneNumber = phoneNumber;
        // resend is false when NumberVerificationService2 finds no RESEND extra.
        this.resend = resend;
    }

    @Override
    public NumberOperation getAction() {
        return NumberVerificationOperation.SUBMIT_NUMBER;
    }

    @Override
    public NumberResponse call() throws UnsupportedEncodingException {
        NumberResponse response = new NumberResponse(this.getAction());
        // configure URI
        Uri.Builder endpointBuilder = this.getServiceUrl(ServiceType.NUMBER_VERIFICATION_SERVICE).buildUpon();
        endpointBuilder.appendPath("NumberSubmission");
        endpointBuilder.appendEncodedPath("urn:uasaccountid:accountId");
        // appendPath percent-encodes the number as a single segment, while the urn segment above
        // is appended as given, keeping its colons.
        endpointBuilder.appendPath(phoneNumber);

        // ensure JSON is returned
        HttpPost request = new HttpPost(endpointBuilder.build().toString());
        request.setHeader("Accept", "application/json");
        // add parameters
        String smsLabel = AppConstants.getInstance().getSmsLabel();
        String appName = AppConstants.getInstance().getAppId();
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("notificationType", smsLabel));
        parameters.add(new BasicNameValuePair("clientType", appName));
        // Boolean.toString sends the literal strings true or false. With SMS label S and app id A,
        // a first submission's body reads notificationType=S&clientType=A&resend=false.
        parameters.add(new BasicNameValuePair("resend", Boolean.toString(resend)));
        // The UrlEncodedFormEntity constructor may throw UnsupportedEncodingException, which call
        // passes on to its caller instead of catching.
        request.setEntity(new UrlEncodedFormEntity(parameters));

        this.executeRequest(request, response);
        return response;
    }

}
