package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import org.apache.http.client.methods.HttpGet;

/**
 * An Action to get exactly one sms from the service.
 * The message is identified by its subscriber phone
 * and the message's service id.
 * 
 */
public class FetchMessageAction extends FreeMessageAction {
	
	private final long messageId;
	private final String ownerPhone;


	/**
	 * @param service
	 *            The {@link AbstractService} this operation is bound to
	 * @param ownerPhone
	 *            the phone number to pass in the URI request path as ownerPhone
	 * @param messageId
	 *            the id of the message to be fetched
	 */
	public FetchMessageAction(AbstractService service, String ownerPhone, long messageId) {
		super(service);
		this.ownerPhone = ownerPhone;
		this.messageId = messageId;
	}

	@Override
	public FreeMessageCommand getAction() {
		return FreeMessageCommand.FETCH_MESSAGE;
	}

	@Override
	public FreemessageServiceResponse call() {
		FreemessageServiceResponse serviceResponse = new FreemessageServiceResponse(getAction());

		String messageId = String.valueOf(this.messageId);
		
		// The URL is built by plain concatenation, so the service URI must end with a separator.
		// Phone P and id 7 give <service>P/7?!filter=complete.
		String url = this.getServiceUrl(ServiceType.FREEMESSAGE_SERVICE) + this.ownerPhone + "/"+ messageId + "?!filter=complete";
		HttpGet request = new HttpGet(url);
		request.setHeader("Accept", "application/json");
		
		// execute the request and return its response 
		executeRequest(request, serviceResponse);
		return serviceResponse;
	}

}
