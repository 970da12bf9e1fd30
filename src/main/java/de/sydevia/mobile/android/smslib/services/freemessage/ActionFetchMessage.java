/*
 * Fetches one message by its ID with a GET that asks for JSON on the free-message service, tagging
 * the response as FETCH_MESSAGE before executeHttpRequest fills it.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchMessage extends AbstractFreemessageServiceAction {
	// CONSTANTS

	@SuppressWarnings("unused")
	private static final String TAG = "ActionFetchMessage";

	// DATA

	private final long messageId;

	private final String ownerPhone;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param ownerPhone
	 *            phone of message owner
	 * @param messageId
	 *            ID of message to fetch
	 */
	public ActionFetchMessage(final AbstractService owner,
			final String ownerPhone, final long messageId) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.messageId = messageId;
	}

	// METHODS

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.FETCH_MESSAGE;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(
				this.getActionType());
		// The long ID is written in decimal, with a leading minus sign if it is negative.
		String msgId = String.valueOf(this.messageId);
		// The URL is built by plain string concatenation, so neither the phone nor the query is
		// encoded; for phone "123" and ID 42, the base text is followed by
		// 123/42?!filter=complete.
		String path = this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + this.ownerPhone
				+ "/" + msgId + "?!filter=complete";
		HttpGet req = new HttpGet(path);
		// setup headers;
		req.setHeader("Accept", "application/json");
		this.executeHttpRequest(req, response);
		return response;
	}
}
