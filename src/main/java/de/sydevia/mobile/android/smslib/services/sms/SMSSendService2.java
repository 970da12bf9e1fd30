/*
 * Turns each incoming intent into one SMS action object and hands it to the base service's
 * executor. It also builds the HTTPS request URIs for those actions through its URL-builder
 * interface. The constructor fills the static action names and extra keys from the application
 * constants, so senders of intents and onHandleNewIntent use the same strings. Credentials come
 * from the intent when both user and password extras are present, and otherwise from the
 * credential locker. Subclasses supply the production host, the pre-live host and the path prefix.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service for the SMSApp.
 */
public abstract class SMSSendService2 extends AbstractService<SMSSendService2Action, SMSSendServiceResponse> implements ISmsUrlBuilder {	

	public static final String TAG = "SMSSendService2";

	/**
	 * These stay null until initConstants runs, which the constructor does; code that builds
	 * intents before any service instance exists needs to call initConstants itself.
	 */
	public static String ACTION_AUTHENTICATION;
	public static String ACTION_SEND_SMS;
	public static String ACTION_SMS_CAPABILITIES;
	public static String ACTION_SMS_TARIF;
	public static String ACTION_BILLINGACCOUNT;
	public static String ACTION_USER_TYPE;
	
	/**
	 * Each key is the application's intent-extra base followed by a fixed suffix, for example the
	 * base plus "USER".
	 */
	public static String EXTRA_SMS_CAPABILITIES_DATA;
	public static String EXTRA_SMS_TARIF_DATA;
	public static String EXTRA_SEND_SMS_DATA;
	public static String EXTRA_USER;
	public static String EXTRA_USER_PASSWORD;	
	
	public abstract String getBaseHostPreLive();
	public abstract String getBaseHost();
	public abstract String getBaseSuffix();
	
	public SMSSendService2() {
		SMSSendService2.initConstants();
	}	
	
	public static void initConstants() {
		
		ACTION_AUTHENTICATION = SMSSendService2Action.AUTHENTICATION.toString();
		ACTION_SEND_SMS = SMSSendService2Action.SEND_SMS.toString();
		ACTION_SMS_CAPABILITIES = SMSSendService2Action.SMS_CAPABILITIES.toString();
		ACTION_SMS_TARIF = SMSSendService2Action.SMS_TARIF.toString();
		ACTION_BILLINGACCOUNT = SMSSendService2Action.BILLINGACCOUNT.toString();
		ACTION_USER_TYPE = SMSSendService2Action.USER_TYPE.toString();
		
		ApplicationConstants appConst = ApplicationConstants.getInstance();
		
		EXTRA_SMS_CAPABILITIES_DATA = appConst.getIntentExtraBase() + "SMS_CAPABILITIES_DATA";
		EXTRA_SMS_TARIF_DATA		= appConst.getIntentExtraBase() + "SMS_TARIF_DATA";
		EXTRA_SEND_SMS_DATA			= appConst.getIntentExtraBase() + "SMS_DATA";
		EXTRA_USER					= appConst.getIntentExtraBase() + "USER";
		EXTRA_USER_PASSWORD			= appConst.getIntentExtraBase() + "USER_PASSWORD";
		
	}
	
	/**
	 * Real handling of the intent.
	 */
	@Override
	protected void onHandleNewIntent(final Intent intent) {
		
		// create compares the string with each constant's toString, which already carries the
		// application's action prefix.
		SMSSendService2Action action = SMSSendService2Action.create(intent.getAction());
		Bundle extras = intent.getExtras();
		
		String user, userPwd;
		ArrayList<AbstractSmsAction> callers = new ArrayList<AbstractSmsAction>();
		
		// Both keys must be present; an intent with only the user extra falls back to the stored
		// credentials for both values.
		if(extras != null && extras.containsKey(EXTRA_USER) && extras.containsKey(EXTRA_USER_PASSWORD)){
			user = extras.getString(EXTRA_USER);
			userPwd = extras.getString(EXTRA_USER_PASSWORD);
		}else{
			// The stored username is passed through the format validator, while the stored
			// password is used as it is.
			CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
			user = cfv.getValidUser(CredentialLocker.getUsername());
			userPwd = CredentialLocker.getPassword();
		}
		
		switch (action) {
			case AUTHENTICATION:{
				callers.add(new ActionAuthenticate(this, this, user, userPwd));
			} break;
			case USER_TYPE:{
				callers.add(new ActionCheckUserType(this, this, user, userPwd));
			} break;
			case BILLINGACCOUNT:{
				callers.add(new ActionBillingAccount(this, this, user, userPwd));
			} break;
			case SEND_SMS:{
				// The payload is taken from the extras; if its key is absent the action receives
				// null.
				callers.add(new ActionSendSms(this, this, user, userPwd, (SMSData) extras.getParcelable(EXTRA_SEND_SMS_DATA)));
			} break;
			case SMS_CAPABILITIES:{
				callers.add(new ActionSmsCapabilities(this, this, user, userPwd, extras.getString(EXTRA_SMS_CAPABILITIES_DATA)));
			} break;
			case SMS_TARIF:{
				callers.add(new ActionSmsTarif(this, this, user, userPwd, (SMSTarifData) extras.getParcelable(EXTRA_SMS_TARIF_DATA)));
			} break;
			// Broadcast actions and any other value add nothing, so executeServiceActions gets an
			// empty list.
			default:
				break;
		}

		executeServiceActions(callers);
		
	}

	/** Creates the URI.
	 * 
	 * @see de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder#buildURL(java.lang.String, java.util.ArrayList)
	 */
	@Override
	public final URI buildURL(String sufix, ArrayList<NameValuePair> parameters) throws URISyntaxException {
		
		// No separator is inserted, so a base suffix "/api/" and "sms" give "/api/sms".
		String suffix = this.getBaseSuffix().concat(sufix);
		
		//loop over multiple numbers
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// Null parameters produce an empty query string.
		if (parameters!=null) {
			for (NameValuePair parameter : parameters) {
				
				// The name is matched case-insensitively, but the output always uses
				// "destinationNumber"; "0171,0172" becomes two pairs with one number each, and
				// spaces around commas are kept.
				if (parameter.getName().equalsIgnoreCase("destinationNumber")){
					String[] tos = parameter.getValue().split(",");
					for (String to : tos) {
						qparams.add(new BasicNameValuePair("destinationNumber", to));
					}
				}
				else{
					qparams.add(parameter);
				}
				
			}
		}

		// Port -1 leaves the default HTTPS port, and the query is form-encoded as UTF-8; only the
		// production flag decides between the two hosts.
		return ApplicationConstants.getInstance().isModeProduction()
							? URIUtils.createURI("https", getBaseHost(), -1, suffix, URLEncodedUtils.format(qparams, "UTF-8"), null)
							: URIUtils.createURI("https", getBaseHostPreLive(), -1, suffix, URLEncodedUtils.format(qparams, "UTF-8"), null);
	}	
}
