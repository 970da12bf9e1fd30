package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

/**
 * ActionGetNumbers is an encapsulated task, to retrieve the verified numbers
 * of the current user.
 */
public class ActionGetNumbers extends AbstractNVSAction {

	/**
	 * Creates a new {@link ActionGetNumbers} action
	 * 
	 * @param serviceOwner
	 *            The owner of this action
	 */
	public ActionGetNumbers(AbstractService serviceOwner) {
		super(serviceOwner);
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.GET_NUMBERS;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {

		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder builder = baseUri.buildUpon();
		// Kept literal with appendEncodedPath so its colons are not encoded.
		builder.appendPath("NumberVerified");
		// No number segment follows, so the GET targets the whole collection under the account
		// segment. ActionCheckNumber appends one number here instead.
		builder.appendEncodedPath("urn:uasaccountid:accountId");

		final HttpGet request = new HttpGet(builder.build().toString());
		request.setHeader("Accept", "application/json");

		executeHttpRequest(request, response);

		return response;
	}

}
