/*
 * Adds phone numbers to an owner's blacklist by POSTing a URL-encoded form to the owner's
 * Blacklist path on the free-message service. The constructor stores the owner phone and the
 * number array, getActionType tags the response as ADD_ENTRY, and call builds the request and
 * hands it, with that response, to executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionAddEntry extends AbstractBlacklistServiceAction {
	// CONSTANTS

	@SuppressWarnings("unused")
	private static final String TAG = "ActionAddEntry";

	// DATA

	private final String ownerPhone;

	private final String [] blacklistNumbers;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param ownerPhone
	 *            blacklist owner phone number
	 * @param blacklistNumbers
	 *            phone numbers to add to the blacklist
	 */
	public ActionAddEntry(final AbstractService owner, final String ownerPhone, String[] blacklistNumbers) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.blacklistNumbers = blacklistNumbers;
	}

	// METHODS

	@Override
	public BlacklistServiceAction getActionType() {
		return BlacklistServiceAction.ADD_ENTRY;
	}

	@Override
	public BlacklistServiceResponse call() throws Exception {
		BlacklistServiceResponse response = new BlacklistServiceResponse(getActionType());
		
		// The owner phone is appended to the base URI text with no separator and no encoding.
		HttpPost req = new HttpPost(this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + this.ownerPhone + "/Blacklist");
		// setup headers
		req.setHeader("Accept", "application/json");
		ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
		// Each number becomes its own pair under the same key, so {"111","222"} is sent as
		// blacklistedPhonenumber=111&blacklistedPhonenumber=222; an empty array sends an empty
		// body, and a null array throws here.
		for(String number : this.blacklistNumbers){
			dataList.add(new BasicNameValuePair("blacklistedPhonenumber", number));
		}
		
		UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, "UTF-8");
		req.setEntity(data);
		req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		executeHttpRequest(req, response);
		return response;
	}
}
