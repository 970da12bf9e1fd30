/*
 * Requests the tariff for an SMS. call reads the destination number and part count from a
 * ContentValues. It sends them with the client type and messageType=SMS as query parameters of an
 * authenticated GET to SmsTarif. It returns the SMS_TARIF response after passing it to the
 * inherited executeHttpRequest.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.content.ContentValues;
import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Base64;
import de.sydevia.mobile.android.smslib.util.RequestUtils;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class ActionSmsTarif extends AbstractSmsAction {


	private static final String TAG = ActionSmsTarif.class.getSimpleName();

	private final String userMail;

	private final String userPassword;

	private final Parcelable data;

	private ISmsUrlBuilder urlBuilder = null;

	
	public ActionSmsTarif(AbstractService owner, ISmsUrlBuilder urlBuilder, String userMail, String userPassword, Parcelable data) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.data = data;
		this.urlBuilder = urlBuilder;
	}
	
	@Override
	public SMSSendService2Action getActionType() {
		return SMSSendService2Action.SMS_TARIF;
	}

	@Override
	public SMSSendServiceResponse call() throws Exception {

		SMSSendServiceResponse response = new SMSSendServiceResponse(getActionType());
		
		// The Parcelable must be a ContentValues; unlike in ActionSendSms, the number is read
		// under destinationNumber, with the part count under numSmsPart.
		ContentValues sms = (ContentValues)data;
					
		// Exactly four parameters are always added, so the capacity matches; the stored strings go
		// in as they are.
		ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>(4);
		
		parameter.add(new BasicNameValuePair("clientType", urlBuilder.getClientType()));
		parameter.add(new BasicNameValuePair("messageType", "SMS"));
		parameter.add(new BasicNameValuePair("destinationNumber", sms.getAsString("destinationNumber")));
		parameter.add(new BasicNameValuePair("numSmsPart", sms.getAsString("numSmsPart")));
		
		URI uri = urlBuilder.buildURL("SmsTarif", parameter);
		
		HttpGet req = new HttpGet(uri);
		req.addHeader("Accept", "application/x-www-form-urlencoded");		
		req.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());
		
		// Authorization is Basic over mail:password, the same scheme the other SMS actions use.
		String basicAuth = userMail + ":" + userPassword;
		
		req.addHeader("Authorization", "Basic "
				+ Base64.encodeBytes(basicAuth.getBytes()));	
		
		executeHttpRequest(req, response);
		
		return response;
	
		
		
	}

}
