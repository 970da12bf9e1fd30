/*
 * Reads an owner's blacklist with a GET that asks for JSON, on the same Blacklist path that
 * ActionAddEntry posts to. call creates a FETCH_LIST response, builds the URL by appending the
 * owner phone and "/Blacklist" to the base URI text, and lets executeHttpRequest fill that
 * response.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchList extends AbstractBlacklistServiceAction {
	// CONSTANTS

	@SuppressWarnings("unused")
	private static final String TAG = "ActionFetchList";

	// DATA

	private final String ownerPhone;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param ownerPhone
	 *            massage owner phone number
	 */
	public ActionFetchList(final AbstractService owner, final String ownerPhone) {
		super(owner);
		this.ownerPhone = ownerPhone;
	}

	// METHODS

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.FETCH_LIST;
	}

	@Override
	public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(getActionType());
		// No body or query is sent, so the owner phone alone selects the list.
		HttpGet req = new HttpGet(this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + this.ownerPhone + "/Blacklist");
		// setup headers
		req.setHeader("Accept", "application/json");
		executeHttpRequest(req, response);
		return response;
	}

}
