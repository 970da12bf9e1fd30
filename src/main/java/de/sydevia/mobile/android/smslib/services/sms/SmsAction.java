/*
 * Lists the sms service actions, including two broadcast actions for capability refresh and
 * capability errors. Each constant keeps a fixed "SMSSendService.*" name that toString resolves
 * into a full action string.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

import app.sms.ui.AppConstants;

public enum SmsAction implements ServiceFault {
	AUTHENTICATION("SMSSendService.AUTHENTICATION"),

	SEND_SMS("SMSSendService.SEND_SMS"),

	SMS_CAPABILITIES("SMSSendService.SMS_CAPABILITIES"),

	SMS_TARIF("SMSSendService.SMS_TARIF"),

	BILLINGACCOUNT("SMSSendService.BILLINGACCOUNT"),

	USER_TYPE("SMSSendService.USER_TYPE"),
	
	BROADCAST_CAPABILITIES_REFRESHED("SMSSendService.BROADCAST_CAPABILITIES_REFRESHED"),
	BROADCAST_CAPABILITIES_ERROR("SMSSendService.BROADCAST_CAPABILITIES_ERROR");

	private String actionName;

	private SmsAction(String actionName) {
		this.actionName = actionName;
	}

	public String toString() {
		// Delegates to AppConstants.actionOf on each call, so the string depends on the
		// singleton's current configuration and is not fixed when the constant is created.
		return AppConstants.getInstance().actionOf(actionName);
	}
}
