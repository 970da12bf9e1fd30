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
 * ActionVerifyNumber is an encapsulated task, to verify a phone
 * number against the service.
 */
public class ActionVerifyNumber extends AbstractNVSAction {

	private final String number;
	private final String defaultPhone;
	private final String verifyCode;

	/**
	 * Creates a new {@link ActionVerifyNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of the action
	 * @param number
	 *            The number to verify
	 * @param verifyCode
	 *            The verification code
	 */
	public ActionVerifyNumber(AbstractService serviceOwner, String number, String verifyCode) {
		// Passes null for defaultPhone, which leaves defaultPhoneNumber out of the form entirely.
		this(serviceOwner, number, null, verifyCode);
	}

	/**
	 * Creates a new {@link ActionVerifyNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of the action
	 * @param number
	 *            The number to verify
	 * @param defaultPhone
	 *            The phone number that should become default number
	 * @param verifyCode
	 *            The verification code
	 */
	public ActionVerifyNumber(AbstractService serviceOwner, String number, String defaultPhone, String verifyCode) {
		super(serviceOwner);
		this.number = number;
		this.verifyCode = verifyCode;
		// defaultPhone may be null. number and verifyCode are used in call without any check.
		this.defaultPhone = defaultPhone;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.VERIFY_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {

		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder uriBuilder = baseUri.buildUpon();
		// The path is NumberVerification, the account segment, then the number. This is a third
		// endpoint beside NumberSubmission and NumberVerified.
		uriBuilder.appendPath("NumberVerification");
		uriBuilder.appendEncodedPath("urn:uasaccountid:accountId");
		uriBuilder.appendPath(number);

		final HttpPost request = new HttpPost(uriBuilder.build().toString());
		request.setHeader("Accept", "application/json");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("verifyCode", verifyCode));
		// The field is omitted rather than sent empty when no default number is given. A non-null
		// empty string is still sent.
		if(defaultPhone != null) {
			params.add(new BasicNameValuePair("defaultPhoneNumber", defaultPhone));
		}

		// verifyCode always comes first in the body, followed by defaultPhoneNumber when present.
		request.setEntity(new UrlEncodedFormEntity(params));

		executeHttpRequest(request, response);

		return response;
	}

}
