/*
 * Sends an HTTP DELETE for a single blacklist entry, chosen by its numeric id. The id is the last
 * path segment. For example, user id U and entry 42 give <base>U/Blacklist/42. Unlike the other
 * two requests, it sets no Accept header.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpDelete;

/**
 * Request to remove a blacklist entry from the user's blacklist.
 * 
 * @see FetchListRequest 
 * @see AddEntryRequest
 */
public class RemoveEntryRequest extends BlacklistRequest {

    private final String userId;
    /**
     * The server-side id of the entry, which comes from the REMOVE_ENTRY intent's extras. It is 0
     * when that extra is missing.
     */
    private final int entryId;

    public RemoveEntryRequest(AbstractService service, String userId,
            int entryId) {
        super(service);
        this.userId = userId;
        this.entryId = entryId;
    }

    /**
     * @see BaseRequest#getAction()
     */
    @Override
    public BlacklistAction getAction() {
        return BlacklistAction.REMOVE_ENTRY;
    }

    /**
     * @see BaseRequest#call()
     */
    @Override
    public BlacklistServiceResponse call() {
        final BlacklistServiceResponse response = new BlacklistServiceResponse(
                getAction());
        final HttpDelete httpDelete = new HttpDelete(
                getServiceUrl(ServiceType.FREEMESSAGE_SERVICE) + userId + "/"
                        + "Blacklist" + "/" + entryId);
        executeRequest(httpDelete, response);
        return response;
    }

}
