/*
 * Sends a GET for the user's blacklist and asks for JSON. It uses the same URL as AddEntryRequest,
 * so the HTTP method alone tells the two actions apart. The body stays in the response, where
 * BlacklistServiceResponse.getEntries can parse it.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpGet;

/**
 * Request to get the current blacklist from the blacklist service.
 */
public class FetchListRequest extends BlacklistRequest {

    private final String userId;

    public FetchListRequest(AbstractService service, String userId) {
        super(service);
        this.userId = userId;
    }

    /**
     * @see BaseRequest#getAction()
     */
    @Override
    public BlacklistAction getAction() {
        return BlacklistAction.FETCH_LIST;
    }

    /**
     * @see BaseRequest#call()
     */
    @Override
    public BlacklistServiceResponse call() {
        final BlacklistServiceResponse response = new BlacklistServiceResponse(
                getAction());
        // The URL is the base service URL, then the user id, then "/Blacklist".
        final HttpGet httpGet = new HttpGet(getServiceUrl(ServiceType.FREEMESSAGE_SERVICE)
                + userId + "/" + "Blacklist");
        httpGet.setHeader("Accept", "application/json");
        executeRequest(httpGet, response);
        return response;
    }
}
