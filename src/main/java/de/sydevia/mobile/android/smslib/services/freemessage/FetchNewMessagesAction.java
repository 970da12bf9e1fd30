package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpGet;

/**
 * An Action to fetch messages of a subscriber phone from the service.
 * Support for pagination is implemented by specifying an offset and an amount.
 * 
 */
public class FetchNewMessagesAction extends FreeMessageAction {
    
    private final String ownerPhone;
    private final int offset;
    private final int amount;
    private final boolean includeNew;


    /**
     * @param service
     *            The {@link AbstractService} this operation is bound to
     * @param ownerPhone
     *            the phone number to pass in the URI request path as ownerPhone
     * @param offset
     *            offset number of messages to be skipped on the server's side 
     * @param amount
     * 			  the maximum amount of messages to be returned
     * @param includeNew
     * 			  flag to determine, wether or not to include 'NEW' (not yet retrieved)
     * 			  messages in the current paging.
     */
    public FetchNewMessagesAction(AbstractService service, String ownerPhone, int offset, int amount, boolean includeNew) {
        super(service);
        this.ownerPhone = ownerPhone;
        this.offset = offset;
        this.amount = amount;
        this.includeNew = includeNew;
    }

    @Override
    public FreeMessageCommand getAction() {
        return FreeMessageCommand.FETCH_NEW_MESSAGES;
    }

    @Override
    public FreemessageServiceResponse call() {
        FreemessageServiceResponse serviceResponse = new FreemessageServiceResponse(getAction());

        // build the URL
        Uri.Builder builder = this.getServiceUrl(ServiceType.FREEMESSAGE_SERVICE).buildUpon();
        // The phone is inserted without percent-encoding, so it must already be valid in a URL
        // path.
        builder.appendEncodedPath(this.ownerPhone);

        // add the other parameters
        builder.appendEncodedPath("MessageFetch");
        // Paging goes into the query. Offset 0 and amount 50 give
        // <service>/<phone>/MessageFetch?!offset=0&!amount=50.
        builder.appendQueryParameter("!offset", Integer.toString(this.offset));
        builder.appendQueryParameter("!amount", Integer.toString(this.amount));

        // GET on the encoded and ready URL
        HttpGet request = new HttpGet(builder.build().toString());
        
        request.setHeader("Accept", "application/json");
        // Paging and includeNew are recorded on the response before the request runs, so the
        // response keeps the paging that produced it whatever the outcome.
        serviceResponse.setPaging(this.offset, this.amount);
        serviceResponse.setIncludeNew(this.includeNew);
        
        // execute the request and return its response 
        executeRequest(request, serviceResponse);
        return serviceResponse;
    }

}
