/*
 * Fetches SMS capabilities through an authenticated GET to SmsCapabilities, optionally narrowed by
 * one attr value. It hands a SMS_CAPABILITIES response with the request to the inherited
 * executeHttpRequest, then returns that response.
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

public class ActionSmsCapabilities extends AbstractSmsAction {


	private static final String TAG = ActionSmsCapabilities.class.getSimpleName();

	private final String userMail;

	private final String userPassword;

	/**
	 * Optional attribute name sent as attr; null means the query gets no attr.
	 */
	private final String data;

	private ISmsUrlBuilder urlBuilder = null;

	
	public ActionSmsCapabilities(AbstractService owner, ISmsUrlBuilder urlBuilder, String userMail, String userPassword, String data) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.data = data;
		this.urlBuilder = urlBuilder;
		
	}

	@Override
	public SMSSendService2Action getActionType() {
		return SMSSendService2Action.SMS_CAPABILITIES;
	}
	
	@Override
	public SMSSendServiceResponse call() throws Exception {
		
		SMSSendServiceResponse response = new SMSSendServiceResponse(getActionType());
		
		ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>(1);
				
		// With data "USER_TYPE" the query matches ActionCheckUserType; with null an empty list
		// reaches the builder, unlike the null list ActionBillingAccount passes.
		if (data != null){
				parameter.add(new BasicNameValuePair("attr", data));
		}
		
		URI uri = urlBuilder.buildURL("SmsCapabilities", parameter);
		
		HttpGet req = new HttpGet(uri);
		
		req.addHeader("Accept", "application/x-www-form-urlencoded");		

		req.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());

		// Basic credentials are rebuilt on each call from mail:password.
		String basicAuth = userMail + ":" + userPassword;
		
		req.addHeader("Authorization", "Basic "
				+ Base64.encodeBytes(basicAuth.getBytes()));		
		
		executeHttpRequest(req, response);
		
		return response;
		
		
		
	}

}
