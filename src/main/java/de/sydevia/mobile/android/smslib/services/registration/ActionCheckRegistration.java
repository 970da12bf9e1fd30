/*
 * Builds and runs the HTTP request that asks the free-message service whether phone numbers are
 * registered. call() picks the request form from how many numbers were given. It records those
 * numbers on a fresh RegistrationServiceResponse, so getRegistrations can read them later. It then
 * hands the request and the response to the inherited executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class ActionCheckRegistration extends AbstractRegistrationServiceAction {

    private final static String TAG = "ActionCheckRegistration";

    private final String[] numbers;
    private final String ownerPhone;

    /**
     * The array is kept by reference, not copied, and call() needs at least one entry in it.
     */
    public ActionCheckRegistration(AbstractService owner, String ownerPhone, String[] numberToCheck) {
        super(owner);
        this.ownerPhone = ownerPhone;
        this.numbers = numberToCheck;
        Log.d(TAG, "" + Arrays.toString(numbers));
    }

    /**
     * Single-number form; ownerPhone stays null here.
     */
    public ActionCheckRegistration(AbstractService owner, String numberToCheck) {
        this(owner, null, new String[] { numberToCheck });
    }


    @Override
    public RegistrationServiceAction getActionType() {
        return RegistrationServiceAction.CHECK_REGISTRATION;
    }

    @Override
    public RegistrationServiceResponse call() throws Exception {
        RegistrationServiceResponse response = new RegistrationServiceResponse(getActionType());

        final HttpUriRequest req;
        final Uri.Builder uri = getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
        uri.appendEncodedPath("");

        // Several numbers go as one POST with a repeated phonenumber form field and a registered
        // filter. One number goes as a GET on its own path: for example, number 123 gives the base
        // URI followed by 123/DeviceRegistration.
        if (numbers.length > 1) {
            //TODO check it works with more than one number

            uri.appendEncodedPath("DeviceRegistration");
            uri.appendQueryParameter("!filter", "registered");

            final HttpPost post = new HttpPost(uri.build().toString());
            req = post;

            // With this type, getRegistrations adds each checked number that is missing from the
            // JSON reply as unregistered.
            response.setResultSetType(RegistrationServiceResponse.RESULTS_UNREGISTERED);

            final ArrayList<NameValuePair> phoneNumbers = new ArrayList<NameValuePair>(numbers.length);
            for (final String nr : numbers) {
                phoneNumbers.add(new BasicNameValuePair("phonenumber", nr));
            }
            
            post.setEntity(new UrlEncodedFormEntity(phoneNumbers, "UTF-8"));
            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            post.setHeader("Accept", "application/json");
        } else if (numbers.length == 1) {
            uri.appendEncodedPath(numbers[0]).appendEncodedPath("DeviceRegistration");
            req = new HttpGet(uri.build().toString());
        } else {
            // An empty array leaves nothing to ask about, so the call fails before any request is
            // sent.
            throw new IllegalStateException("There are no numbers to verify!?");
        }

        // Stored on the response so getRegistrations can fill in omitted numbers and so the
        // numbers survive parceling.
        response.setNumberToCheck(numbers);
        executeHttpRequest(req, response);

        return response;
    }

}
