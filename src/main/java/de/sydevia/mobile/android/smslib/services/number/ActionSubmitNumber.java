/*
 * Submits a phone number for verification with a POST to the NumberSubmission resource, naming the
 * number in the path and sending a form body with the notification type, the client type and the
 * resend flag. The two type values are read from the ApplicationConstants singleton when call()
 * runs, not taken from the constructor. The response tagged SUBMIT_NUMBER is passed to
 * executeHttpRequest and returned, and the public ServiceError constants are declared for this
 * same action type.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * ActionSubmitNumber is an encapsulated task, to submit a number of an
 * user for verification.
 */
public class ActionSubmitNumber extends AbstractNVSAction {

	/**
	 * Each of the five error constants pairs a code string with an HTTP status and the
	 * SUBMIT_NUMBER action type: four use 400 and MNP_PHONE_NUMBER_DEPRECATED uses 403.
	 */
	public static final ServiceError	ERROR_PHONE_NUMBER_BLOCKED		= ServiceError.create("PHONE_NUMBER_BLOCKED", 400,
																				NumberVerificationServiceAction.SUBMIT_NUMBER);
	public static final ServiceError	ERROR_PHONE_NUMBER_LIMIT		= ServiceError.create("PHONE_NUMBER_LIMIT", 400,
																				NumberVerificationServiceAction.SUBMIT_NUMBER);

	public static final ServiceError	ERROR_ILLEGAL_ARGUMENT			= ServiceError.create("ILLEGAL_ARGUMENT", 400,
																				NumberVerificationServiceAction.SUBMIT_NUMBER);
	public static final ServiceError	ERROR_PHONE_NUMBER_FORMAT		= ServiceError.create("PHONE_NUMBER_FORMAT", 400,
																				NumberVerificationServiceAction.SUBMIT_NUMBER);

	public static final ServiceError	ERROR_MNP_PHONE_NUMBER_DEPRECATED	= ServiceError.create("MNP_PHONE_NUMBER_DEPRECATED", 403,
																				NumberVerificationServiceAction.SUBMIT_NUMBER);

	private final String				number;
	/**
	 * Sent as the string "true" or "false" in the resend form field.
	 */
	private final boolean				isResend;

	/**
	 * Creates a new {@link ActionSubmitNumber} action
	 * 
	 * @param serviceOwner
	 *            The owner of this action
	 * @param isResend
	 *            Whether this number submit should resend the verification code
	 */
	public ActionSubmitNumber(AbstractService serviceOwner, String number, boolean isResend) {
		super(serviceOwner);
		this.number = number;
		this.isResend = isResend;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.SUBMIT_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {

		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());

		Uri baseUri = getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE);

		Uri.Builder uriBuilder = baseUri.buildUpon();
		uriBuilder.appendPath("NumberSubmission");
		uriBuilder.appendEncodedPath("urn:uasaccountid:accountId");
		// Unlike in ActionSetDefaultNumber, the number is part of the URI here and is
		// percent-encoded by appendPath.
		uriBuilder.appendPath(number);

		final HttpPost request = new HttpPost(uriBuilder.build().toString());
		request.setHeader("Accept", "application/json");

		// Both values are read on every call, so whatever the constants object holds when call()
		// runs is what gets sent, even if it changed after construction.
		final String notificationType = ApplicationConstants.getInstance().getNumberVerificationNotificationTypeDefault();
		final String clientType = ApplicationConstants.getInstance().getServiceClientTypeBrandNS();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notificationType", notificationType));
		params.add(new BasicNameValuePair("clientType", clientType));
		params.add(new BasicNameValuePair("resend", Boolean.toString(isResend)));

		request.setEntity(new UrlEncodedFormEntity(params));

		executeHttpRequest(request, response);

		return response;
	}

}
