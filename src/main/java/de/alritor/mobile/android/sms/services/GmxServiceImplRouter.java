/*
 * Builds the router's table of service classes in the constructor. Seven registerServiceClass
 * calls each name a class followed by the actions it handles. INSTANCE is created eagerly when the
 * class loads, so a ready router exists before first use. Because the constructor is public, each
 * further instance repeats all seven registrations.
 */
package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;

public class GmxServiceImplRouter extends ServiceImplRouter {
	public static final GmxServiceImplRouter INSTANCE = new GmxServiceImplRouter();

	public GmxServiceImplRouter() {
		super();
		// The GMX-specific send service takes the billing-account, authentication, send,
		// capabilities, tariff and user-type actions. The library's NumberVerificationService2 is
		// registered rather than GmxNumberVerificationService.
		this.registerServiceClass(
				GmxSMSSendService.class,
				GmxSMSSendService.ACTION_BILLINGACCOUNT,
				GmxSMSSendService.ACTION_AUTHENTICATION,
				GmxSMSSendService.ACTION_SEND_SMS,
				GmxSMSSendService.ACTION_SMS_CAPABILITIES,
				GmxSMSSendService.ACTION_SMS_TARIF,
				GmxSMSSendService.ACTION_USER_TYPE);
		this.registerServiceClass(
				NumberVerificationService2.class,
				NumberVerificationService2.ACTION_CHECK_NUMBER,
				NumberVerificationService2.ACTION_DELETE_NUMBER,
				NumberVerificationService2.ACTION_GET_NUMBERS,
				NumberVerificationService2.ACTION_SET_DEFAULT_NUMBER,
				NumberVerificationService2.ACTION_SUBMIT_NUMBER,
				NumberVerificationService2.ACTION_VERIFY_NUMBER);
		this.registerServiceClass(
				FreeMessageService.class,
				FreeMessageService.ACTION_FETCH_MESSAGE,
				FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL,
				FreeMessageService.ACTION_CREATE_MESSAGE,
				FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
		this.registerServiceClass(
				BlacklistService.class,
				BlacklistService.ACTION_ADD_ENTRY,
				BlacklistService.ACTION_FETCH_LIST,
				BlacklistService.ACTION_REMOVE_ENTRY);
		this.registerServiceClass(
				RegistrationService.class,
				RegistrationService.ACTION_CHECK_REGISTRATION,
				RegistrationService.ACTION_REGISTER_DEVICE,
				RegistrationService.ACTION_UNREGISTER_DEVICE);
		// BackgroundActivityService has no import, so it resolves to a class in this same package.
		this.registerServiceClass(
				BackgroundActivityService.class,
				BackgroundActivityService.ACTION_UPDATE_CONTACTS,
				BackgroundActivityService.ACTION_SEND_FREEMESSAGE,
				BackgroundActivityService.ACTION_SEND_MESSAGES_FROM_OUTBOX,
				BackgroundActivityService.ACTION_OPEN_POPUP_FOR_FM);
		this.registerServiceClass(
				ApplicationUpdateService.class,
				ApplicationUpdateService.ACTION_PULL_UDPATE,
				ApplicationUpdateService.ACTION_PUSH_UDPATE);
	}
}
