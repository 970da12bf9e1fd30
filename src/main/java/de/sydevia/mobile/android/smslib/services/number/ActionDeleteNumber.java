/*
 * Deletes one phone number by sending an HTTP DELETE to the number verification service, with the
 * number as the last path segment after the account segment; the response object tagged
 * DELETE_NUMBER is passed to executeHttpRequest and that same object is then returned.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpDelete;

/**
 * ActionDeleteNumber is an encapsulated task, to delete a number for the
 * current user
 */
public class ActionDeleteNumber extends AbstractNVSAction {

	private final String	number;

	/**
	 * Creates a new {@link ActionDeleteNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of this action
	 */
	public ActionDeleteNumber(AbstractService serviceOwner, String number) {
		super(serviceOwner);
		this.number = number;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.DELETE_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		
		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder builder = baseUri.buildUpon();
		builder.appendPath("NumberVerified");
		builder.appendEncodedPath("urn:uasaccountid:accountId");
		// appendPath percent-encodes the number, so "+491701234567" becomes the segment
		// "%2B491701234567", while the account segment above goes through appendEncodedPath
		// unchanged and keeps its colons.
		builder.appendPath(number);

		final HttpDelete request = new HttpDelete(builder.build().toString());
		request.setHeader("Accept", "application/json");

		executeHttpRequest(request, response);

		return response;
	}

}
