/*
 * Submits one SMS. call reads the message from a ContentValues and turns its fields into
 * SmsSubmission query parameters. It POSTs the message text as a UTF-8 body with Basic
 * authorization. The SEND_SMS response is passed with the request to the inherited
 * executeHttpRequest, then returned.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.content.ContentValues;
import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Base64;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.RequestUtils;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class ActionSendSms extends AbstractSmsAction {



	private static final String TAG = ActionSendSms.class.getSimpleName();

	private final String userMail;

	private final String userPassword;

	private ISmsUrlBuilder urlBuilder = null;

	private final Parcelable data;

	public ActionSendSms(AbstractService owner, ISmsUrlBuilder urlBuilder,
			String userMail, String userPassword, Parcelable data) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.data = data;
		this.urlBuilder = urlBuilder;
	}


	@Override
	public SMSSendService2Action getActionType() {
		return SMSSendService2Action.SEND_SMS;
	}
	
	@Override
	public SMSSendServiceResponse call() throws Exception {
		
		SMSSendServiceResponse response = new SMSSendServiceResponse(getActionType());
		
		// The Parcelable must be a ContentValues holding address, sender, sendDate and body;
		// sendDate is unboxed below, so it has to be present.
		ContentValues sms = (ContentValues)data;			
						
		ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>(6);
		
		parameter.add(new BasicNameValuePair("clientType", urlBuilder.getClientType()));
		
		parameter.add(new BasicNameValuePair("messageType", "SMS"));
		
		parameter.add(new BasicNameValuePair("destinationNumber", sms
				.getAsString("address")));
		
		// sourceNumber is sent only when sender differs, ignoring case, from Data.WEB_NUMBER;
		// otherwise it is left out of the query.
		if (!sms.getAsString("sender").equalsIgnoreCase(Data.WEB_NUMBER))
			parameter.add(new BasicNameValuePair("sourceNumber", sms
					.getAsString("sender")));
		
		Long sendDateAsMillis = sms.getAsLong("sendDate");
		
		// Only a future time is sent: with now at 1000 ms, a sendDate of 5000 adds sendDate=5000,
		// while 1000 or less adds nothing.
		if (sendDateAsMillis > System.currentTimeMillis())
			parameter.add(new BasicNameValuePair("sendDate", sms
					.getAsString("sendDate")));

		parameter.add(new BasicNameValuePair("options", "SEND_ERROR_NOTIFY_MAIL"));

						
		StringEntity body = new StringEntity(sms.getAsString("body"), "UTF-8"); 

		URI uri = urlBuilder.buildURL("SmsSubmission", parameter);
		
		HttpPost req = new HttpPost(uri);
		
		req.addHeader("Accept", "application/x-www-form-urlencoded");		

		req.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());	
		
		// Copies the entity's content type, which carries the UTF-8 charset, as a header before
		// the body is attached.
		req.addHeader(body.getContentType());
		
		req.setEntity(body);
		
		String basicAuth = userMail + ":" + userPassword;
		
		req.addHeader("Authorization", "Basic "
				+ Base64.encodeBytes(basicAuth.getBytes()));
		
		executeHttpRequest(req, response);
		
		return response;
		
	}



}
