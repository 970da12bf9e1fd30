/*
 * Sets the current user's default phone number with an HTTP POST to the account's NumberVerified
 * resource; unlike delete or check, the number travels in a form body rather than in the path. The
 * response object created first is passed to executeHttpRequest and then returned.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * ActionSetDefaultNumber is an encapsulated task, to set the default phone
 * number of the current user.
 */
public class ActionSetDefaultNumber extends AbstractNVSAction {

	private final String	number;

	/**
	 * Creates a new {@link ActionSetDefaultNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of this action
	 */
	public ActionSetDefaultNumber(AbstractService serviceOwner, String number) {
		super(serviceOwner);
		this.number = number;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.SET_DEFAULT_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {

		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder builder = baseUri.buildUpon();
		builder.appendPath("NumberVerified");
		// No number segment follows, so the target URI is the same one ActionGetNumbers reads
		// from; only the HTTP method and the body differ.
		builder.appendEncodedPath("urn:uasaccountid:accountId");

		final HttpPost request = new HttpPost(builder.build().toString());
		request.setHeader("Accept", "application/json");
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("defaultPhoneNumber", this.number));
		
		// The form entity encodes the single pair as the request body, so the number "+49170" is
		// sent as "defaultPhoneNumber=%2B49170".
		request.setEntity(new UrlEncodedFormEntity(params));

		executeHttpRequest(request, response);

		return response;
	}

}
