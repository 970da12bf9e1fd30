/*
 * Asks the SmsCapabilities service for the user type. call sends an authenticated GET whose query
 * holds only attr=USER_TYPE, passes it with a USER_TYPE response to the inherited
 * executeHttpRequest, and returns that response.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Base64;
import de.sydevia.mobile.android.smslib.util.RequestUtils;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class ActionCheckUserType extends AbstractSmsAction {

	private static final String TAG = ActionCheckUserType.class.getSimpleName();

	private final String userMail;

	private final String userPassword;

	private ISmsUrlBuilder urlBuilder = null;

	public ActionCheckUserType(AbstractService owner,
			ISmsUrlBuilder urlBuilder, String userMail, String userPassword) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.urlBuilder = urlBuilder;
	}

	@Override
	public SMSSendService2Action getActionType() {
		return SMSSendService2Action.USER_TYPE;
	}

	@Override
	public SMSSendServiceResponse call() throws Exception {

		SMSSendServiceResponse response = new SMSSendServiceResponse(
				getActionType());

		// Sized for the single attr entry; this gives the same query as ActionSmsCapabilities
		// built with data "USER_TYPE".
		ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>(1);

		parameter.add(new BasicNameValuePair("attr", "USER_TYPE"));
		
		URI uri = urlBuilder.buildURL("SmsCapabilities", parameter);

		HttpGet req = new HttpGet(uri);

		req.addHeader("Accept", "application/x-www-form-urlencoded");

		req.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());

		// Credentials are joined as mail:password and Base64-encoded into a Basic header, rebuilt
		// on every call from the stored fields.
		String basicAuth = userMail + ":" + userPassword;

		req.addHeader("Authorization",
				"Basic " + Base64.encodeBytes(basicAuth.getBytes()));

		executeHttpRequest(req, response);

		return response;

	}

}
