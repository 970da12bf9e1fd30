/*
 * Deletes one blacklist entry by sending an HTTP DELETE to the entry's own path beneath the
 * owner's Blacklist collection. call tags a response as REMOVE_ENTRY and passes it, with the
 * request, to executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpDelete;

public class ActionRemoveEntry extends AbstractBlacklistServiceAction {
	// CONSTANTS

	@SuppressWarnings("unused")
	private static final String TAG = "ActionRemoveEntry";

	// DATA

	private final String ownerPhone;

	private final int entryId;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param ownerPhone
	 *            blacklist owner phone number
	 * @param entryId
	 *            ID of the blacklist entry to remove
	 */
	public ActionRemoveEntry(final AbstractService owner, final String ownerPhone, final int entryId) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.entryId = entryId;
	}

	// METHODS

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.REMOVE_ENTRY;
	}

	@Override
	public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(getActionType());
		// The entry ID is written in decimal after the collection path, so owner phone "123" and
		// entry 7 give the base text followed by 123/Blacklist/7; unlike the other blacklist
		// actions, no Accept header is set.
		HttpDelete req = new HttpDelete(this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + this.ownerPhone + "/Blacklist"+"/"+this.entryId);
		executeHttpRequest(req, response);
		return response;
	}
}
