/*
 * Builds and runs an HTTP POST that adds one or more phone numbers to a user's blacklist. The URL
 * is the service base URL, then the user id, then "/Blacklist". Each number becomes a form field
 * of its own. executeRequest, inherited from the base request class, fills the returned response.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Request to add one or more numbers to the user's blacklist.
 */
public class AddEntryRequest extends BlacklistRequest {

    private final String userId;
    /**
     * Must not be null, since call() loops over it. Each element is sent as a separate form field.
     */
    private final String[] numbers;

    public AddEntryRequest(AbstractService service, String userId,
            String[] numbers) {
        super(service);
        this.userId = userId;
        this.numbers = numbers;
    }

    /**
     * @see BaseRequest#getAction()
     */
    @Override
    public BlacklistAction getAction() {
        return BlacklistAction.ADD_ENTRY;
    }

    /**
     * @see BaseRequest#call()
     */
    @Override
    public BlacklistServiceResponse call() throws UnsupportedEncodingException {
        final BlacklistServiceResponse response = new BlacklistServiceResponse(
                getAction());
        final HttpPost httpPost = new HttpPost(
                getServiceUrl(ServiceType.FREEMESSAGE_SERVICE) + userId
                        + "/" + "Blacklist");
        httpPost.setHeader("Accept", "application/json");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The key repeats once per number. For example, numbers {"a","b"} encode as
        // blacklistedPhonenumber=a&blacklistedPhonenumber=b.
        for (String number : numbers) {
            params.add(new BasicNameValuePair("blacklistedPhonenumber",
                    number));
        }
        // The UrlEncodedFormEntity constructor is what throws UnsupportedEncodingException, which
        // is why call() declares it.
        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        httpPost.setHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=" + HTTP.UTF_8);
        executeRequest(httpPost, response);
        return response;
    }
}
