package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

/**
 * ActionCheckNumber is an encapsulated task, to check if a certain number is
 * already verified.
 */
public class ActionCheckNumber extends AbstractNVSAction {

	private final String number;

	/**
	 * Creates a new {@link ActionCheckNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of this action
	 * @param number
	 *            The number to check
	 */
	public ActionCheckNumber(AbstractService serviceOwner, String number) {
		super(serviceOwner);
		this.number = number;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.CHECK_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {

		// The response is created with this action's type before the request is built and run.
		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder builder = baseUri.buildUpon();
		builder.appendPath("NumberVerified");
		// appendEncodedPath keeps the colons literal; appendPath would percent-encode each one as
		// %3A.
		builder.appendEncodedPath("urn:uasaccountid:accountId");
		// The number is percent-encoded as a single segment, so +4915 becomes %2B4915.
		builder.appendPath(number);

		final HttpGet request = new HttpGet(builder.build().toString());
		request.setHeader("Accept", "application/json");

		executeHttpRequest(request, response);

		return response;
	}

}
